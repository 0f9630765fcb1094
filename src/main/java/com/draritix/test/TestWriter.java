/*
 * Serializes one Test object model into an XML file through XmlTextWriter. setTest must supply the
 * model first. saveTest then opens a writer on the path, picks indented or unformatted output, and
 * emits the document by walking the model recursively: the test element holds title, metadata,
 * sections and questions, and sections and questions can nest each other. Questions end with an
 * answer made of option groups and options, and text bodies go out as CDATA content elements.
 * Boolean flags become attributes whose value repeats their name and are written only when true,
 * and defaults such as time 0 or worth 1.0 are left out.
 */
package com.draritix.test;

import com.draritix.io.xml.XmlTextWriter;

import java.io.IOException;
import java.util.List;

/**
 * Test writer. Writes tests to file using the tests object model.
 */
public class TestWriter {

    
    
    // ------------------------------------------------------------------------
    // Instance Properies
    // 
    
    private Test                    test;
    /**
     * Writer for the file being saved, created anew by each saveTest call and used by every
     * private write method, so those methods only work while saveTest is running.
     */
    private XmlTextWriter           xtw;
    /**
     * Selects INDENTED rather than NONE formatting when saveTest opens the writer.
     */
    private boolean                 withWhiteSpace;
    
    
    // ------------------------------------------------------------------------
    // Implementation of instance methods
    //
    
    /**
     * Default constructor
     */
    public TestWriter()
    {
        // Indented output unless the other constructor asks for none.
        this.withWhiteSpace = true;
    }

    /**
     * Constructur
     * @param withWhiteSpace    True to write xml file with white space
     */
    public TestWriter(boolean withWhiteSpace)
    {
        this.withWhiteSpace = withWhiteSpace;
    }
    
    /**
     * Sets test
     * @param test      New test to save to file
     */
    public void setTest(Test test)
    {
        // Null is accepted here, but isReady then reports false and saveTest writes nothing.
        this.test = test;
    }
    
    /**
     * Writes test to file
     * @param strFilePath
     * @return true if succeed, false otherwise
     */
    public boolean saveTest(String strFilePath)
    {
        // Stays false when no test is set, and in that case no file is opened at all.
        boolean result = false;
        if (this.isReady()) {
            try {
                this.xtw = new XmlTextWriter(strFilePath);
                // Formatting must be chosen before anything is written, because it governs how the
                // following elements are laid out.
                this.xtw.setFormatting( (this.withWhiteSpace) ? XmlTextWriter.Formatting.INDENTED : XmlTextWriter.Formatting.NONE);
                // Start, body and end are written in nesting order, and flush runs before close so
                // that buffered output reaches the file.
                this._StartDocument();
                this._WriteTest();
                this._EndDocument();
                this.xtw.flush();
                this.xtw.close();
                result = true;
            }
            catch (Exception e) {
                // Any failure is only printed and reported as false; a file opened before the
                // failure may already hold partial output, and is closed.
                e.printStackTrace();
                // A failure while closing is ignored so that the method still returns false
                // instead of throwing.
                try { if (this.xtw != null) this.xtw.close(); } catch (IOException e2) { }
            }
        }
        return result;
    }
    
    /**
     * Is this object ready to save? (Has attributes been set?)
     * @return true if ready, otherwise false.
     */
    public boolean isReady()
    {
        // Only the test reference is checked; the fields inside the model are read without checks
        // while writing.
        return (this.test != null);
    }
    
    
    // ------------------------------------------------------------------------
    // XML Write Methods
    //
    
    private void _StartDocument() throws IOException
    {
        this.xtw.writeStartDocument();
    }
    
    private void _EndDocument() throws IOException
    {
        this.xtw.writeEndDocument();
    }
    
    /**
     * Writes the root test element. Attributes id and version come first, then finished, because
     * attributes belong to the start tag and must precede any child element; title, metadata,
     * sections and questions follow in that order.
     */
    private void _WriteTest() throws IOException
    {
        this.xtw.writeStartElement("test");
            this.xtw.writeStartAttribute("id");
                this.xtw.writeString(this.test.id);
            this.xtw.writeEndAttribute();
            this.xtw.writeStartAttribute("version");
                this.xtw.writeString(this.test.version);
            this.xtw.writeEndAttribute();
            // For example, isFinished true gives finished="finished", and false writes no
            // attribute at all.
            if (this.test.isFinished) {
                this.xtw.writeStartAttribute("finished");
                    this.xtw.writeString("finished");
                this.xtw.writeEndAttribute();
            }
            
            this.xtw.writeStartElement("title");
                this.xtw.writeString(this.test.title);
            this.xtw.writeEndElement();
            
            // Pairs the i-th key with the i-th value by position in the map's iteration order,
            // copying both views to arrays on each pass. A key whose list holds two values yields
            // two meta elements with the same name.
            for (int i = 0; i < this.test.metadata.size(); i++) {
                this._WriteMetadata(
                        (String) this.test.metadata.keySet().toArray()[i], 
                        (List<String>) this.test.metadata.values().toArray()[i]);
            }
            
            // The wrapper element is only written for a non-empty list, so a test with no sections
            // has no sections element.
            if (this.test.sections.size() > 0) {
                this.xtw.writeStartElement("sections");
                for (TestSection section : this.test.sections) {
                    this._WriteSection(section);
                }
                this.xtw.writeEndElement();
            }
            if (this.test.questions.size() > 0) {
                this.xtw.writeStartElement("questions");
                for (TestQuestion question : this.test.questions) {
                    this._WriteQuestion(question);
                }
                this.xtw.writeEndElement();
            }
        this.xtw.writeEndElement();
    }

    /**
     * Writes one meta element per list entry, each repeating the name. For example, name "level"
     * with ["N2", "N3"] gives two meta elements with name="level" and texts N2 and N3. An empty
     * list writes nothing, so that key disappears from the file.
     */
    private void _WriteMetadata(String name, List<String> metas) throws IOException
    {
        for (int i = 0; i < metas.size(); i++) {
            this.xtw.writeStartElement("meta");
                this.xtw.writeStartAttribute("name");
                    this.xtw.writeString(name);
                this.xtw.writeEndAttribute();
                this.xtw.writeString(metas.get(i));
            this.xtw.writeEndElement();
        }
    }

    /**
     * The instruction element is written even when it has neither title nor content, which yields
     * an empty element. A null or empty title is skipped.
     */
    private void _WriteInstruction(TestInstruction instruction) throws IOException
    {
        this.xtw.writeStartElement("instruction");
            if (instruction.title != null && !"".equals(instruction.title)) {
                this.xtw.writeStartElement("title");
                    this.xtw.writeString(instruction.title);
                this.xtw.writeEndElement();
            }
            
            if (instruction.content != null) {
                this._WriteContent(instruction.content);
            }
        this.xtw.writeEndElement();
    }

    /**
     * Writes a section and, through the sections and questions lists, everything nested below it,
     * so recursion depth follows the model. Children appear in this order: title, metadata,
     * header, instructions, sections, questions, footer.
     */
    private void _WriteSection(TestSection section) throws IOException
    {
        this.xtw.writeStartElement("section");
            this.xtw.writeStartAttribute("id");
                this.xtw.writeString(section.id);
            this.xtw.writeEndAttribute();
            // Sample and demo are presence flags, written as sample="sample" and demo="demo" only
            // when true.
            if (section.isSample) {
                this.xtw.writeStartAttribute("sample");
                    this.xtw.writeString("sample");
                this.xtw.writeEndAttribute();
            }
            if (section.isDemo) {
                this.xtw.writeStartAttribute("demo");
                    this.xtw.writeString("demo");
                this.xtw.writeEndAttribute();
            }
            // Only the empty string suppresses the style attribute.
            if (!"".equals(section.style)) {
                this.xtw.writeStartAttribute("style");
                    this.xtw.writeString(section.style);
                this.xtw.writeEndAttribute();
            }
            // Zero means no time attribute. Any other value, negative included, is written in
            // decimal, so 90 becomes time="90".
            if (section.time != 0) {
                this.xtw.writeStartAttribute("time");
                    this.xtw.writeString(Integer.toString(section.time));
                this.xtw.writeEndAttribute();
            }
            
            if (section.title != null && !"".equals(section.title)) {
                this.xtw.writeStartElement("title");
                    this.xtw.writeString(section.title);
                this.xtw.writeEndElement();
            }

            // Write metadata;
            for (int i = 0; i < section.metadata.size(); i++) {
                this._WriteMetadata(
                        (String) section.metadata.keySet().toArray()[i], 
                        (List<String>) section.metadata.values().toArray()[i]);
            }

            // Header and footer each wrap a content element, giving header, then content, then the
            // CDATA body.
            if (section.header != null) {
                this.xtw.writeStartElement("header");
                    this._WriteContent(section.header);
                this.xtw.writeEndElement();
            }
            if (section.instructions.size() > 0) {
                this.xtw.writeStartElement("instructions");
                    for (TestInstruction instruction : section.instructions) {
                        this._WriteInstruction(instruction);
                    }
                this.xtw.writeEndElement();
            }
            if (section.sections.size() > 0) {
                this.xtw.writeStartElement("sections");
                for (TestSection subsection : section.sections) {
                    this._WriteSection(subsection);
                }
                this.xtw.writeEndElement();
            }
            if (section.questions.size() > 0) {
                this.xtw.writeStartElement("questions");
                for (TestQuestion question : section.questions) {
                    this._WriteQuestion(question);
                }
                this.xtw.writeEndElement();
            }
            if (section.footer != null) {
                this.xtw.writeStartElement("footer");
                    this._WriteContent(section.footer);
                this.xtw.writeEndElement();
            }
        this.xtw.writeEndElement();
    }

    /**
     * Writes a question with the same attribute rules as a section, plus negativeworthisallowed.
     * Its children are title, metadata, instructions, content, nested sections, nested questions
     * and finally the answer, so questions can recurse into sections and back.
     */
    private void _WriteQuestion(TestQuestion question) throws IOException
    {
        this.xtw.writeStartElement("question");
            this.xtw.writeStartAttribute("id");
                this.xtw.writeString(question.id);
            this.xtw.writeEndAttribute();
            if (question.isSample) {
                this.xtw.writeStartAttribute("sample");
                    this.xtw.writeString("sample");
                this.xtw.writeEndAttribute();
            }
            if (question.isDemo) {
                this.xtw.writeStartAttribute("demo");
                    this.xtw.writeString("demo");
                this.xtw.writeEndAttribute();
            }
            if (!"".equals(question.style)) {
                this.xtw.writeStartAttribute("style");
                    this.xtw.writeString(question.style);
                this.xtw.writeEndAttribute();
            }
            if (question.time != 0) {
                this.xtw.writeStartAttribute("time");
                    this.xtw.writeString(Integer.toString(question.time));
                this.xtw.writeEndAttribute();
            }
            if (question.isNegativeWorthAllowed) {
                this.xtw.writeStartAttribute("negativeworthisallowed");
                    this.xtw.writeString("negativeworthisallowed");
                this.xtw.writeEndAttribute();
            }
            
            if (question.title != null && !"".equals(question.title)) {
                this.xtw.writeStartElement("title");
                    this.xtw.writeString(question.title);
                this.xtw.writeEndElement();
            }
            
            // Write metadata;
            for (int i = 0; i < question.metadata.size(); i++) {
                this._WriteMetadata(
                        (String) question.metadata.keySet().toArray()[i], 
                        (List<String>) question.metadata.values().toArray()[i]);
            }

            if (question.instructions.size() > 0) {
                this.xtw.writeStartElement("instructions");
                    for (TestInstruction instruction : question.instructions) {
                        this._WriteInstruction(instruction);
                    }
                this.xtw.writeEndElement();
            }
            
            // question content
            if (question.content != null) {
                // Unlike a section's header and footer, question content is written directly as a
                // content element with no wrapper.
                this._WriteContent(question.content);
            }

            if (question.sections.size() > 0) {
                this.xtw.writeStartElement("sections");
                for (TestSection section : question.sections) {
                    this._WriteSection(section);
                }
                this.xtw.writeEndElement();
            }
            if (question.questions.size() > 0) {
                this.xtw.writeStartElement("questions");
                for (TestQuestion subquestion : question.questions) {
                    this._WriteQuestion(subquestion);
                }
                this.xtw.writeEndElement();
            }

            if (question.answer != null) {
                // The answer comes last, after every nested section and question.
                this._WriteAnswer(question.answer);
            }
        this.xtw.writeEndElement();
    }

    /**
     * Writes a content element with an optional style attribute and the body from getXml. Every
     * caller checks for null before calling, because content is dereferenced here.
     */
    private void _WriteContent(TestContent content) throws IOException
    {
        this.xtw.writeStartElement("content");
        if (!"".equals(content.style)) {
            this.xtw.writeStartAttribute("style");
                this.xtw.writeString(content.style);
            this.xtw.writeEndAttribute();
        }
        
        // A space is written before the CDATA block
        this.xtw.writeString(" ");
        // Carrying getXml's markup in a CDATA section keeps it as character data for an XML parser
        // instead of child elements.
        this.xtw.writeCData(content.getXml());
        
        this.xtw.writeEndElement();
    }

    /**
     * Writes an answer. Title is compared only against the empty string, and metadata follows it.
     * Each option group then becomes one options element, in list order.
     */
    private void _WriteAnswer(TestAnswer answer) throws IOException
    {
        this.xtw.writeStartElement("answer");
            this.xtw.writeStartAttribute("id");
                this.xtw.writeString(answer.id);
            this.xtw.writeEndAttribute();
            if (!"".equals(answer.title)) {
                this.xtw.writeStartElement("title");
                    this.xtw.writeString(answer.title);
                this.xtw.writeEndElement();
            }
            
            // Write metadata;
            for (int i = 0; i < answer.metadata.size(); i++) {
                this._WriteMetadata(
                        (String) answer.metadata.keySet().toArray()[i], 
                        (List<String>) answer.metadata.values().toArray()[i]);
            }
            
        // The options loop sits inside the answer element, which is only closed after the last
        // group.
        for (TestAnswerOptionGroup optionGroup : answer.optionGroups) {
            this.xtw.writeStartElement("options");
                // Single is the default selection and is left out; any other value is written
                // using getSelectionName.
                if (optionGroup.selection != TestAnswerOptionGroup.Selection.Single) {
                    this.xtw.writeStartAttribute("selection");
                        this.xtw.writeString(optionGroup.getSelectionName());
                    this.xtw.writeEndAttribute();
                }

                if (!"".equals(optionGroup.title)) {
                    this.xtw.writeStartElement("title");
                        this.xtw.writeString(optionGroup.title);
                    this.xtw.writeEndElement();
                }
                
                // Write metadata;
                for (int i = 0; i < optionGroup.metadata.size(); i++) {
                    this._WriteMetadata(
                            (String) optionGroup.metadata.keySet().toArray()[i], 
                            (List<String>) optionGroup.metadata.values().toArray()[i]);
                }
                
                // Options are written in list order, each through _WriteOption.
                for (TestAnswerOption option : optionGroup.options) {
                    this._WriteOption(option);
                }
            this.xtw.writeEndElement();
        }
        
        this.xtw.writeEndElement();
    }

    /**
     * Writes an option. Its attributes are id, worth, worthistotal, correct and chosen, followed
     * by title, metadata and optional content.
     */
    private void _WriteOption(TestAnswerOption option) throws IOException
    {
        this.xtw.writeStartElement("option");
            this.xtw.writeStartAttribute("id");
                this.xtw.writeString(option.id);
            this.xtw.writeEndAttribute();
            
            // Exact comparison with the default 1.0. A worth of 0.5 is written as worth="0.5", and
            // 2.0 as "2.0" by Double.toString.
            if (option.worth != 1.0) {
                this.xtw.writeStartAttribute("worth");
                    this.xtw.writeString(Double.toString(option.worth));
                this.xtw.writeEndAttribute();
            }
            
            if (option.isWorthTotal) {
                this.xtw.writeStartAttribute("worthistotal");
                    this.xtw.writeString("worthistotal");
                this.xtw.writeEndAttribute();
            }
            
            if (option.isCorrect) {
                this.xtw.writeStartAttribute("correct");
                    this.xtw.writeString("correct");
                this.xtw.writeEndAttribute();
            }
            
            if (option.isChosen) {
                this.xtw.writeStartAttribute("chosen");
                    this.xtw.writeString("chosen");
                this.xtw.writeEndAttribute();
            }
            
            if (!"".equals(option.title)) {
                this.xtw.writeStartElement("title");
                    this.xtw.writeString(option.title);
                this.xtw.writeEndElement();
            }
            
            // Write metadata;
            for (int i = 0; i < option.metadata.size(); i++) {
                this._WriteMetadata(
                        (String) option.metadata.keySet().toArray()[i], 
                        (List<String>) option.metadata.values().toArray()[i]);
            }
            
            if (option.content != null) {
                this._WriteContent(option.content);
            }
        this.xtw.writeEndElement();
    }
}
