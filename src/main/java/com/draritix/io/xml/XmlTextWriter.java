/*
 * Builds XML text piece by piece and sends it either to a StringWriter or, UTF-8 encoded, to an
 * OutputStream. A stack of WriteState values decides what each call emits, and its top is the
 * current state. writeStartDocument pushes PROLOG, and writeStartElement pushes ELEMENT and leaves
 * the tag open for attributes. The first text or child element closes that tag with '>' and pushes
 * CONTENT. A parallel stack of qualified names supplies the end tags, and currentIndent drives
 * indenting when formatting is INDENTED. Calls must nest like the document they produce.
 */
package com.draritix.io.xml;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;

public class XmlTextWriter {
	/**
	 * Each constructor sets one sink. stringWriter is checked first, and when neither is set,
	 * output is dropped.
	 */
	private StringWriter stringWriter;
	private OutputStream outputStream;
	private Formatting formatting;
	private int indentation;
	private char indentChar;
	private char quoteChar;
	private String xmlLang;
	private XmlSpace xmlSpace;
	private ArrayList<String> elementTree;
	/**
	 * START sits at the bottom, and each push is undone by its matching end call so the parent's
	 * state is on top again.
	 */
	private ArrayList<WriteState> stateTree;
	/**
	 * Nesting depth. writeIndent emits indentation copies of indentChar per level, so depth 2 with
	 * the defaults gives two tabs.
	 */
	private int currentIndent;
	/**
	 * Set after text or a self-closed child and cleared after a full end tag. writeEndElement
	 * reads it to decide whether a newline comes before the parent's closing tag.
	 */
	private boolean needsNewline;

	/**
	 * Defaults shared by every constructor. The state stack must start holding START, because
	 * getWriteState reads its top and would throw on an empty list.
	 */
	private void init() {
		formatting = Formatting.INDENTED;
		stringWriter = null;
		outputStream = null;
		indentation = 1;
		indentChar = '\t';
		quoteChar = '"';
		xmlLang = null;
		xmlSpace = XmlSpace.NONE;
		elementTree = new ArrayList<String>();
		stateTree = new ArrayList<WriteState>();
		stateTree.add(WriteState.START);
		currentIndent = 0;
		needsNewline = false;
	}

	public XmlTextWriter(StringWriter sw) {
		init();
		stringWriter = sw;
	}

	public XmlTextWriter(OutputStream os) {
		init();
		outputStream = os;
	}

	/**
	 * Output is buffered, so it reaches the file only on flush or close.
	 */
	public XmlTextWriter(String filename) throws FileNotFoundException {
		init();
		outputStream = new BufferedOutputStream(new FileOutputStream(filename));
	}
	
	/**
	 * Write failures are ignored here, and nothing is written when formatting is NONE.
	 */
	private void writeNewline() {
		if(formatting == Formatting.INDENTED) {
			try {
				writeRaw("\n");
			} catch(IOException e) {
			}
		}
	}

	private void writeIndent() {
		if(formatting == Formatting.INDENTED) try {
			StringBuilder s = new StringBuilder();
			for(int i = 0; i < currentIndent; i++) {
				for(int n = 0; n < indentation; n++) {
					s.append(indentChar);
				}
			}
			writeRaw(s.toString());
		} catch(IOException e) {
		}
	}

	/**
	 * Bytes are encoded as utf-8, the encoding named in the declaration.
	 */
	public void writeRaw(String text) throws IOException {
		if(stringWriter != null) {
			stringWriter.write(text);
		} else if(outputStream != null) {
			outputStream.write(text.getBytes("UTF-8"));
		}
	}

	/**
	 * Writes count chars starting at index. The stream path first copies them into a String to
	 * encode them.
	 */
	public void writeRaw(char[] b, int index, int count) throws IOException {
		if(stringWriter != null) {
			stringWriter.write(b, index, count);
		} else if(outputStream != null) {
			outputStream.write(new String(b, index, count).getBytes("UTF-8"));
		}
	}

	public void close() throws IOException {
		if(stringWriter != null) {
			stringWriter.close();
		} else if(outputStream != null) {
			outputStream.close();
		}
		// With CLOSED on top, writeAttributeString and writeDocType then throw
		// InvalidOperationException.
		stateTree.add(WriteState.CLOSED);
	}

	public void flush() throws IOException {
		if(stringWriter != null) {
			stringWriter.flush();
		} else if(outputStream != null) {
			outputStream.flush();
		}
	}

	// Properties
	public void setFormatting(Formatting value) {formatting = value; }
	public Formatting getFormatting() { return formatting; }
	public void setIndentation(int value) {indentation = value; }
	public int getIndentation() { return indentation; }
	public void setIndentChar(char value) {indentChar = value; }
	public char getIndentChar() { return indentChar; }
	public void setQuoteChar(char value) {quoteChar = value; }
	public char getQuoteChar() { return quoteChar; }
	public WriteState getWriteState() { return stateTree.get(stateTree.size() - 1); }
	public String getXmlLang() { return xmlLang; }
	public XmlSpace getXmlSpace() { return xmlSpace; }

	private String xmlEncodeQuotes(String input) {
		// This is applied after xmlEncodeString, so the ampersands it adds are not escaped again:
		// a"&b becomes a"&amp;b, then a&quot;&amp;b. replaceAll takes regexes, but these
		// characters are literal in them.
		return input.replaceAll("'", "&apos;").replaceAll("\"", "&quot;");
	}

	private String xmlEncodeString(String input) {
		// The ampersand is replaced first, or the &lt; and &gt; just produced would turn into
		// &amp;lt; and &amp;gt;.
		return input.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
	
	public void writeAttributeString(String prefix, String localname, String ns, String value) throws IOException, InvalidOperationException {
		// Allowed only while a start tag is open and no attribute is being written. ns is never
		// written, and prefix must be non-null. Prefix "x", name "id" and value "1" give
		// x:id="1".
		if(getWriteState() != WriteState.ELEMENT) throw new XmlTextWriter.InvalidOperationException();
		writeRaw(  
			" " + (prefix.equals("") ? "" : prefix + ":") +
			localname + "=" +
			quoteChar + xmlEncodeQuotes(xmlEncodeString(value)) + quoteChar
		);
	}

	public void writeAttributeString(String localname, String ns, String value) throws IOException, InvalidOperationException {
		writeAttributeString("", localname, ns, value);
	}

	public void writeAttributeString(String localname, String value) throws IOException, InvalidOperationException {
		writeAttributeString("", localname, "", value);
	}

	public void writeCData(String value) throws IOException {
		// value goes out as is: CDATA and comment text get no escaping and no state check.
		writeRaw("<![CDATA[" + value + "]]>");
	}

	public void writeComment(String value) throws IOException {
		writeRaw("<!--" + value + "-->");
	}

	public void writeDocType(String name, String pubid, String sysid, String subset) throws IOException, InvalidOperationException {
		// PROLOG is pushed by writeStartDocument, so a doctype may follow the declaration only.
		if(getWriteState() != WriteState.PROLOG) throw new XmlTextWriter.InvalidOperationException();
		// Each optional part is appended verbatim after a space, and null parts are skipped, so
		// the caller supplies any PUBLIC or SYSTEM keyword and quotes. Name "html" with the rest
		// null gives <!DOCTYPE html>.
		writeRaw("<!DOCTYPE " + name + 
			(pubid != null ? " " + pubid : "") +
			(sysid != null ? " " + sysid : "") +
			(subset != null ? " " + subset : "") + ">"
		);
		writeNewline();
	}

	public void writeElementString(String prefix, String localname, String ns, String value) throws IOException {
		// From PROLOG at depth 0 with the defaults, ("a", "x") writes <a>, newline, tab, x,
		// newline, </a>, newline. writeString closes the start tag and indents, then
		// writeEndElement sees CONTENT and writes a full end tag.
		writeStartElement(prefix, localname, ns);
		writeString(value);
		writeEndElement();
	}

	public void writeElementString(String localname, String ns, String value) throws IOException {
		writeElementString("", localname, ns, value);
	}

	public void writeElementString(String localname, String value) throws IOException {
		writeElementString("", localname, "", value);
	}

	public void writeEntityRef(String name) throws IOException {
		writeRaw("&" + name + ";");
	}

	public void writeStartDocument() throws IOException {
		writeRaw(  
			"<?xml version=" +
			quoteChar + "1.0" + quoteChar +
			" encoding=" +
			quoteChar + "utf-8" + quoteChar + "?>"
		);
		// This newline is written even when formatting is NONE. PROLOG then lets writeDocType run.
		writeRaw("\n");
		stateTree.add(WriteState.PROLOG);
	}

	public void writeStartDocument(boolean standalone) throws IOException {
		writeRaw(  
			"<?xml version=" +
			quoteChar + "1.0" + quoteChar +
			" encoding=\"utf-8\"" +
			" standalone=" +
			quoteChar + (standalone ? "yes" : "no") + quoteChar + "?>"
		);
		writeRaw("\n");
		stateTree.add(WriteState.PROLOG);
	}

	public void writeStartAttribute(String prefix, String localname, String ns) throws IOException {
		// Leaves the value's quote open with ATTRIBUTE on top, so writeString escapes text into
		// the value until writeEndAttribute closes it. No state check is made.
		writeRaw(" " + (prefix.equals("") ? "" : prefix + ":") + localname + "=" + quoteChar);
		stateTree.add(WriteState.ATTRIBUTE);
	}

	public void writeStartAttribute(String localname, String ns) throws IOException {
		writeStartAttribute("", localname, ns);
	}

	public void writeStartAttribute(String localname) throws IOException {
		writeStartAttribute("", localname, "");
	}

	public void writeEndAttribute() throws IOException {
		if(getWriteState() == WriteState.ATTRIBUTE) {
			// Appending "" turns the char into a String for writeRaw. Popping ATTRIBUTE exposes
			// the ELEMENT beneath it.
			writeRaw(quoteChar + "");
			stateTree.remove(stateTree.size() - 1);
		}
	}

	/**
	 * Each start element pushes ELEMENT, and CONTENT once its start tag is closed; the end methods
	 * pop both, so the parent's state is on top again.
	 */
	public void writeStartElement(String prefix, String localname, String ns) throws IOException {
		// close the open start tag of the parent before nesting
		if(getWriteState() == WriteState.ELEMENT || getWriteState() == WriteState.ATTRIBUTE) {
			// An open attribute is closed first so its quote comes before '>'. CONTENT then goes
			// on top of the parent's ELEMENT.
			writeEndAttribute();
			stateTree.add(WriteState.CONTENT);
			writeRaw(">");
			writeNewline();
			currentIndent++;
		}
		// The qualified name is stacked so the end tag can repeat it.
		String entire = (prefix.equals("") ? "" : prefix + ":") + localname;
		writeIndent();
		writeRaw("<" + entire);
		elementTree.add(entire);
		stateTree.add(WriteState.ELEMENT);
	}

	public void writeStartElement(String localname, String ns) throws IOException {
		writeStartElement("", localname, ns);
	}

	public void writeStartElement(String localname) throws IOException {
		writeStartElement("", localname, "");
	}

	public void writeEndElement() throws IOException {
		// A still-open start tag is self-closed and one entry is popped. After content, both
		// CONTENT and ELEMENT are popped. Any other state writes nothing.
		if(getWriteState() == WriteState.ELEMENT) {
			writeRaw(" />");
			elementTree.remove(elementTree.size() - 1);
			stateTree.remove(stateTree.size() - 1);
			writeNewline();
			needsNewline = true;
		} else if(getWriteState() == WriteState.CONTENT) {
			if(needsNewline) writeNewline();
			// Depth drops before indenting so the end tag lines up with its start tag.
			currentIndent--;
			writeIndent();
			writeRaw("</" + elementTree.get(elementTree.size() - 1) + ">");
			elementTree.remove(elementTree.size() - 1);
			stateTree.remove(stateTree.size() - 1);
			stateTree.remove(stateTree.size() - 1);
			writeNewline();
			needsNewline = false;
		}
	}

	public void writeString(String value) throws IOException {
		// Text in ATTRIBUTE also gets its quotes escaped, while text given in START or PROLOG is
		// dropped without error.
		if(getWriteState() == WriteState.ATTRIBUTE) {
			writeRaw(xmlEncodeQuotes(xmlEncodeString(value)));
		} else if(getWriteState() == WriteState.ELEMENT) {
			stateTree.add(WriteState.CONTENT);
			writeRaw(">");
			writeNewline();
			currentIndent++;
			writeIndent();
			writeRaw(xmlEncodeString(value));
			needsNewline = true;
		} else if(getWriteState() == WriteState.CONTENT) {
			writeRaw(xmlEncodeString(value));
			needsNewline = true;
		}
	}

	public void writeWhiteSpace(String ws) throws IOException {
		// Only runs of whitespace are written; the empty string fails the + and is skipped.
		if(ws.matches("^[\\s]+$"))
			writeRaw(ws);
	}

	/**
	 * Closes every element still open, the outermost last; state, indent and element stacks all
	 * end empty.
	 */
	public void writeEndDocument() throws IOException {
		// Closes an open attribute first. The loop stops at the outermost element, which the
		// branches below close.
		writeEndAttribute();
		while(elementTree.size() > 1) writeEndElement();
		if(getWriteState() == WriteState.ELEMENT) {
			writeRaw(" />");
			elementTree.clear();
		} else if(getWriteState() == WriteState.CONTENT && !elementTree.isEmpty()) {
			writeNewline();
			currentIndent--;
			writeIndent();
			writeRaw("</" + elementTree.get(elementTree.size() - 1) + ">");
			elementTree.clear();
		}
		// This final newline, like the declaration's, ignores formatting.
		writeRaw("\n");
		currentIndent = 0;
		stateTree.clear();
	}

	public void writeProcessingInstruction(String name, String text) throws IOException {
		writeRaw("<?" + name + " " + text + "?>");
	}

	public void writeFullEndElement() throws IOException {
		// Never self-closes: an open start tag gets '>' and CONTENT, so the two pops below remove
		// CONTENT and ELEMENT, and "b" alone yields <b></b>. Indent depth and needsNewline are
		// left as they are.
		if(getWriteState() == WriteState.ELEMENT) {
			writeRaw(">");
			stateTree.add(WriteState.CONTENT);
		}
		if(getWriteState() == WriteState.CONTENT) {
			writeRaw("</" + elementTree.get(elementTree.size() - 1) + ">");
			elementTree.remove(elementTree.size() - 1);
			stateTree.remove(stateTree.size() - 1);
			stateTree.remove(stateTree.size() - 1);
			writeNewline();
		}
	}

	public enum Formatting {NONE, INDENTED}
	public enum XmlSpace {NONE, DEFAULT, PRESERVE}
	public enum WriteState {START, PROLOG, ELEMENT, ATTRIBUTE, CONTENT, CLOSED, ERROR}
	public static class XmlException extends RuntimeException {
		private static final long serialVersionUID = 6881172012137034908L;
	}
	/**
	 * Unchecked, so callers need not declare it. writeAttributeString and writeDocType throw it
	 * when called in the wrong state.
	 */
	public static class InvalidOperationException extends RuntimeException {
		private static final long serialVersionUID = -1595074382931777656L;
	}
	public static class ArgumentException extends RuntimeException {
		private static final long serialVersionUID = -6955003411036220932L;
	}
}
