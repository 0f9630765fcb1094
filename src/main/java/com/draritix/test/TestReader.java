/*
 * Builds a Test object graph from XML in one SAX pass, reading either a string given to setXml or
 * an input stream supplied at construction. Open elements are tracked on a stack of Object[]
 * frames whose first slot is the element's local name and whose second is usually the model object
 * built for it. startElement pushes a frame and attaches the new object to the frame on top, while
 * endElement fills in titles, metadata and content from the collected text and then pops. The Test
 * itself only exists once the test element's title closes, so later elements depend on that order.
 * In MODE_META, parsing stops at the first sections or questions element and returns what was read
 * so far.
 */
package com.draritix.test;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TestReader extends DefaultHandler {

	/**
	 * Parse modes for setMode: full builds the whole tree; meta stops before any sections or
	 * questions content.
	 */
	public static final int MODE_FULL = 0;
	public static final int MODE_META = 1;
	
	private InputStream is;
	private String xml;
	private Test test;
	/**
	 * Stack of open-element frames; the test frame holds name, id, version, the Test once created,
	 * and the finished attribute in slots 0 to 4.
	 */
	private List<Object[]> nodeList;
	/**
	 * Text gathered since the most recent start tag; it is cleared on every startElement, so an
	 * element's text only includes what arrives after the latest start tag.
	 */
	private StringBuilder characterBuilder;
	private boolean valid;
	/**
	 * Holds a placeholder message until parse ends, then the empty string on success or the
	 * exception's message on failure.
	 */
	private String lastError;
	private int mode;

	private void init() {
		is = null;
		test = null;
		valid = false;
		lastError = "Not initialized";
		nodeList = new ArrayList<Object[]>();
		mode = MODE_FULL;
		characterBuilder = new StringBuilder();
	}
	
	public TestReader() {
		init();
	}
	
	/**
	 * Opens the file right away, so a missing path fails here rather than in parse.
	 */
	public TestReader(String path) throws FileNotFoundException {
		init();
		is = new FileInputStream(path);
	}
	
	public TestReader(InputStream s) {
		init();
		is = s;
	}
	
	/**
	 * Must be set before parse; the mode is only compared with MODE_META, so any other value
	 * behaves like MODE_FULL.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Used only when no stream was given at construction.
	 */
	public void setXml(String xml) {
		this.xml = xml;
	}
	
	// Keeps the parser from resolving external entities; parsers without these features are left as they are
	private static void disableExternalEntities(SAXParserFactory spf) {
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		catch (Exception e) {
		}
		try {
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Reads from the stream when one was supplied, otherwise from the string set by setXml.
	 * Returns the built Test, or null on failure with isValid false and getLastError holding the
	 * message; the Test can still be null on success if no test title was ever closed.
	 */
	public Test parse() {
		try {
			if (is == null) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setValidating(false);
				spf.setNamespaceAware(true);
				disableExternalEntities(spf);
				SAXParser sp = spf.newSAXParser();
				sp.parse(new InputSource(new StringReader(xml)), this);
			}
			else {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setValidating(false);
				spf.setNamespaceAware(true);
				disableExternalEntities(spf);
				SAXParser sp = spf.newSAXParser();
				sp.parse(new InputSource(is), this);
			}
			valid = true;
			lastError = "";
			return test;
		}
		catch (SAXException e) {
			// A meta-only stop arrives wrapped in a SAXException; it is matched by exact class and
			// treated as a successful parse of the metadata read so far.
			Exception ex = e.getException();
			if (ex != null && ex.getClass().equals(MetaOnlyException.class)) {
				valid = true;
				lastError = "";
				return test;
			}
			else {
				valid = false;
				lastError = e.getMessage();
			}
		}
		catch (Exception e) {
			valid = false;
			lastError = e.getMessage();
		}
		return null;
	}
	
	public Test getTest() {
		return test;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public String getLastError() {
		return lastError;
	}
	
	/**
	 * Frame just below the top, that is the element enclosing the one on top; null when fewer than
	 * two frames are open, because the out-of-range lookup is caught.
	 */
	private Object[] getCurrentParentData() {
		Object[] data = null;
		try {
			data = nodeList.get(nodeList.size() - 2);
		}
		catch (Exception e) {
		}
		return data;
	}
	
	/**
	 * Top frame, or null when the stack is empty.
	 */
	private Object[] getCurrentData() {
		Object[] data = null;
		try {
			data = nodeList.get(nodeList.size() - 1);
		}
		catch (Exception e) {
		}
		return data;
	}
	
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		characterBuilder.setLength(0);
		// Only the first test element opens a frame; the Test object is created later, when that
		// element's title ends, and slot 3 is filled then.
		if (test == null && localName.equals("test")) {
			nodeList.add(new Object[]{localName, attributes.getValue("id"), attributes.getValue("version"), null, attributes.getValue("finished")});
		}
		else if (localName.equals("sections") || localName.equals("questions")) {
			// In meta mode the first sections or questions element aborts the parse, and parse
			// recognizes the wrapped MetaOnlyException as success. In full mode these wrappers
			// push no frame, so their children attach to the element around them.
			if (mode == MODE_META) {
				throw new SAXException(new MetaOnlyException());
			}
		}
		else if (localName.equals("meta")) {
			nodeList.add(new Object[]{localName, attributes.getValue("name")});
		}
		else if (localName.equals("section")) {
			// Presence alone sets sample and demo, whatever the attribute value; a non-numeric
			// time makes parseInt throw, which parse reports as a failure.
			TestSection section = new TestSection(test, attributes.getValue("id"));
			String attr = attributes.getValue("sample");
			if (attr != null)
				section.isSample = true;
			if (attributes.getValue("demo") != null)
				section.isDemo = true;
			attr = attributes.getValue("style");
			if (attr != null)
				section.style = attr;
			attr = attributes.getValue("time");
			if (attr != null)
				section.time = Integer.parseInt(attr);
			Object[] cd = getCurrentData();
			if (cd != null) {
				boolean result = true;
				// Attaches to whichever container is on top; a section directly under the test
				// element needs the Test created by a preceding title. A duplicate ID in the same
				// container makes the add return false and aborts the parse.
				if (cd[0].equals("test"))
					result = test.addSection(section);
				else if (cd[0].equals("section"))
					result = ((TestSection)cd[1]).addSection(section);
				else if (cd[0].equals("question"))
					result = ((TestQuestion)cd[1]).addSection(section);
				if (!result) {
					valid = false;
					lastError = "Could not add section with ID " + section.id;
					throw new SAXException(lastError);
				}
			}
			// Pushed even when nothing was attached, so the matching pop in endElement stays
			// balanced.
			nodeList.add(new Object[]{localName, section});
		}
		else if (localName.equals("question")) {
			TestQuestion question = new TestQuestion(test, attributes.getValue("id"));
			String attr = attributes.getValue("sample");
			if (attr != null)
				question.isSample = true;
			if (attributes.getValue("demo") != null)
				question.isDemo = true;
			attr = attributes.getValue("style");
			if (attr != null)
				question.style = attr;
			attr = attributes.getValue("time");
			if (attr != null)
				question.time = Integer.parseInt(attr);
			if (attributes.getValue("negativeworthisallowed") != null)
				question.isNegativeWorthAllowed = true;
			Object[] cd = getCurrentData();
			if (cd != null) {
				boolean result = true;
				if (cd[0].equals("test"))
					result = test.addQuestion(question);
				else if (cd[0].equals("section"))
					result = ((TestSection)cd[1]).addQuestion(question);
				else if (cd[0].equals("question"))
					result = ((TestQuestion)cd[1]).addQuestion(question);
				if (!result) {
					valid = false;
					lastError = "Could not add question with ID " + question.id;
					throw new SAXException(lastError);
				}
			}
			nodeList.add(new Object[]{localName, question});
		}
		else if (localName.equals("instruction")) {
			TestInstruction instruction = new TestInstruction(test);
			Object[] cd = getCurrentData();
			if (cd != null) {
				boolean result = true;
				// Instructions attach only to sections or questions; under any other frame they
				// are parsed but not linked.
				if (cd[0].equals("section"))
					result = ((TestSection)cd[1]).instructions.add(instruction);
				else if (cd[0].equals("question"))
					result = ((TestQuestion)cd[1]).instructions.add(instruction);
				if (!result) {
					valid = false;
					lastError = "Could not add instruction";
					throw new SAXException(lastError);
				}
			}
			nodeList.add(new Object[]{localName, instruction});
		}
		else if (localName.equals("content")) {
			// Content starts empty; its text is set when the element ends, and it is linked to its
			// parent only then.
			TestContent content = new TestContent("");
			String style = attributes.getValue("style");
			if (style != null && style.trim().length() > 0)
				content.style = style;
			nodeList.add(new Object[]{localName, content});
		}
		else if (localName.equals("answer")) {
			TestAnswer answer = new TestAnswer(test, attributes.getValue("id"));
			String attr = attributes.getValue("style");
			if (attr != null)
				answer.style = attr;
			Object[] cd = getCurrentData();
			if (cd != null) {
				// A question holds a single answer, so a second answer element replaces the first.
				if (cd[0].equals("question"))
					((TestQuestion)cd[1]).answer = answer;
			}
			nodeList.add(new Object[]{localName, answer});
		}
		else if (localName.equals("options")) {
			TestAnswerOptionGroup optionGroup = new TestAnswerOptionGroup(test);
			String attr = attributes.getValue("selection");
			if (attr != null) {
				// An unrecognised selection string maps to None and aborts the parse; a missing
				// attribute keeps the group's default.
				optionGroup.selection = TestAnswerOptionGroup.getSelectionFromString(attr);
				if (optionGroup.selection == TestAnswerOptionGroup.Selection.None) {
					valid = false;
					lastError = "Could not add options group with an invalid selection of " + attr + ".";
					throw new SAXException(lastError);
				}
			}
			Object[] cd = getCurrentData();
			if (cd != null) {
				if (cd[0].equals("answer"))
					((TestAnswer)cd[1]).addOptionGroup(optionGroup);
			}
			nodeList.add(new Object[]{localName, optionGroup});
		}
		else if (localName.equals("option")) {
			TestAnswerOption option = new TestAnswerOption(test, attributes.getValue("id"));
			String attr = attributes.getValue("worth");
			if (attr != null)
				option.worth = Double.parseDouble(attr);
			if (attributes.getValue("worthistotal") != null)
				option.isWorthTotal = true;
			if (attributes.getValue("correct") != null)
				option.isCorrect = true;
			if (attributes.getValue("chosen") != null)
				option.isChosen = true;
			Object[] cd = getCurrentData();
			if (cd != null) {
				boolean result = true;
				if (cd[0].equals("options"))
					result = ((TestAnswerOptionGroup)cd[1]).addOption(option);
				if (!result) {
					valid = false;
					lastError = "Could not add option";
					throw new SAXException(lastError);
				}
				if (option.isChosen)
					option.optionGroup.answer.isAnswered = true;
			}
			nodeList.add(new Object[]{localName, option});
		}
		else if (localName.equals("header"))
			nodeList.add(new Object[]{localName, getCurrentData()[1]});
		else if (localName.equals("footer"))
			nodeList.add(new Object[]{localName, getCurrentData()[1]});
		else if (localName.equals("sections") || localName.equals("questions") || localName.equals("instructions"))
			return; // do nothing
		else nodeList.add(new Object[]{localName});
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// A title's owner is the frame beneath the title's own frame, which was pushed by the
		// generic branch of startElement.
		if (localName.equals("title")) {
			Object[] cd = getCurrentParentData();
			if (cd != null) {
				if (cd[0].equals("test")) {
					// Creates the Test from the stored id and version and keeps it in slot 3 for
					// test-level metadata; finished is set only when that attribute's value is
					// exactly "finished".
					test = new Test((String)cd[1], characterBuilder.toString().trim(), (String)cd[2]);
					if (cd[4] != null && cd[4].equals("finished"))
						test.isFinished = true;
					cd[3] = test;
				}
				else if (cd[0].equals("section")) {
					((TestSection)cd[1]).title = characterBuilder.toString().trim();
					characterBuilder.setLength(0);
				}
				else if (cd[0].equals("question")) {
					((TestQuestion)cd[1]).title = characterBuilder.toString().trim();
					characterBuilder.setLength(0);
				}
				else if (cd[0].equals("answer")) {
					((TestAnswer)cd[1]).title = characterBuilder.toString().trim();
					characterBuilder.setLength(0);
				}
				else if (cd[0].equals("option")) {
					((TestAnswerOption)cd[1]).title = characterBuilder.toString().trim();
					characterBuilder.setLength(0);
				}
				else if (cd[0].equals("options")) {
					((TestAnswerOptionGroup)cd[1]).title = characterBuilder.toString().trim();
					characterBuilder.setLength(0);
				}
				else if (cd[0].equals("instruction")) {
					((TestInstruction)cd[1]).content = new TestContent(characterBuilder.toString().trim());
					characterBuilder.setLength(0);
				}
			}
		}
		else if (localName.equals("meta")) {
			// The meta frame on top carries the name attribute and the frame beneath is the owner;
			// test-level metadata goes through slot 3, so it needs the test's title to have closed
			// first.
			Object[] cpd = getCurrentParentData();
			Object[] cd = getCurrentData();
			if (cpd != null) {
				if (cpd[0].equals("test")) {
					((Test)cpd[3]).addMetadata((String)cd[1], characterBuilder.toString().trim());
					characterBuilder.setLength(0);
				}
				else if (cpd[0].equals("section")) {
					((TestSection)cpd[1]).addMetadata((String)cd[1], characterBuilder.toString().trim());
					characterBuilder.setLength(0);
				}
				else if (cpd[0].equals("question")) {
					((TestQuestion)cpd[1]).addMetadata((String)cd[1], characterBuilder.toString().trim());
					characterBuilder.setLength(0);
				}
				else if (cpd[0].equals("answer")) {
					((TestAnswer)cpd[1]).addMetadata((String)cd[1], characterBuilder.toString().trim());
					characterBuilder.setLength(0);
				}
				else if (cpd[0].equals("option")) {
					((TestAnswerOption)cpd[1]).addMetadata((String)cd[1], characterBuilder.toString().trim());
					characterBuilder.setLength(0);
				}
				else if (cpd[0].equals("options")) {
					((TestAnswerOptionGroup)cpd[1]).addMetadata((String)cd[1], characterBuilder.toString().trim());
					characterBuilder.setLength(0);
				}
			}
		}
		else if (localName.equals("content")) {
			Object[] cpd = getCurrentParentData();
			Object[] cd = getCurrentData();
			if (cpd != null) {
				// Header and footer frames carry the enclosing section, so their content is stored
				// on that section; content under any other frame is dropped.
				TestContent content = (TestContent)cd[1];
				content.setXml(characterBuilder.toString().trim());
				characterBuilder.setLength(0);
				if (cpd[0].equals("header"))
					((TestSection)cpd[1]).header = content;
				else if (cpd[0].equals("footer"))
					((TestSection)cpd[1]).footer = content;
				else if (cpd[0].equals("question"))
					((TestQuestion)cpd[1]).content = content;
				else if (cpd[0].equals("answer"))
					((TestAnswer)cpd[1]).content = content;
				else if (cpd[0].equals("option"))
					((TestAnswerOption)cpd[1]).content = content;
				else if (cpd[0].equals("instruction"))
					((TestInstruction)cpd[1]).content = content;
			}
		}
		// Mirrors startElement, which pushes no frame for these three wrappers; every other end
		// tag pops exactly one frame.
		if (!(localName.equals("sections") || localName.equals("questions") || localName.equals("instructions")))
			nodeList.remove(nodeList.size() - 1);
			
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text run across several calls, so the pieces are appended.
		characterBuilder.append(ch, start, length);
	}
	
	/**
	 * Marker thrown only to cut a meta-mode parse short.
	 */
	private class MetaOnlyException extends Exception {

		private static final long serialVersionUID = -7629247160075260853L;
		
		public MetaOnlyException() {
		}
		
	}

}
