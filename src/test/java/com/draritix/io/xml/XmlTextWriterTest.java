/*
 * Writes small documents with XmlTextWriter into a StringWriter and parses the text back with the
 * JDK's DOM parser, so each check passes only when the writer's output is well-formed. The first
 * case nests an empty child before a sibling that carries an attribute. The second leaves three
 * elements open and relies on writeEndDocument to close them.
 */
package com.draritix.io.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlTextWriterTest {

	/**
	 * The parser throws on malformed text, so a misplaced or missing end tag fails the test here,
	 * before any assertion runs.
	 */
	private static Element parse(StringWriter out) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(out.toString())));
		return doc.getDocumentElement();
	}

	@Test
	public void nestedElementsDoctypeAndOpenElementsGiveWellFormedXml() throws Exception {
		// Siblings after an empty child, and a parent closing after one, keep their own tags.
		StringWriter out = new StringWriter();
		XmlTextWriter w = new XmlTextWriter(out);
		w.writeStartDocument();
		w.writeDocType("test", null, null, null);
		w.writeStartElement("test");
		w.writeStartElement("answer");
		w.writeEndElement();
		w.writeStartElement("answer");
		w.writeAttributeString("id", "b");
		w.writeEndElement();
		w.writeEndElement();
		w.writeEndDocument();
		Element root = parse(out);
		assertEquals(2, root.getElementsByTagName("answer").getLength());
		assertEquals("b", ((Element) root.getElementsByTagName("answer").item(1)).getAttribute("id"));

		// Ending the document closes every element still open.
		out = new StringWriter();
		w = new XmlTextWriter(out);
		w.writeStartElement("test");
		w.writeStartElement("sections");
		w.writeStartElement("title");
		w.writeString("N3");
		w.writeEndDocument();
		assertEquals("N3", parse(out).getElementsByTagName("title").item(0).getTextContent().trim());
	}
}
