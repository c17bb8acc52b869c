/*
 * Holds an XML part as an in-memory JDOM document that callers set with setDocument and read back
 * with getDocument, and write serializes it to the given stream with its own XML declaration.
 */
package com.alvator.opc;

import com.alvator.jdom.Document;
import com.alvator.jdom.output.Format;
import com.alvator.jdom.output.XMLOutputter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class XMLPart extends Part {
    /**
     * Stays null until setDocument is called, so a document must be set before write is called.
     */
    protected Document m_Document;

    public XMLPart(String name, String type) {
        super(name, type);
    }

    public void setDocument(Document d) {
        m_Document = d;
    }

    public Document getDocument() {
        return m_Document;
    }

    @Override
    public void write(OutputStream os) throws IOException {
        // Pretty-printed and marked standalone on every write.
        XMLOutputter outp = new XMLOutputter(FORMAT) {
            @Override
            protected void printDeclaration(Writer out, Document doc, String encoding) throws IOException {
                out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"yes\"?>");
                // The pretty format's line separator puts the declaration on a line of its own,
                // ahead of the root element.
                out.write(FORMAT.getLineSeparator());
            }
        };
        outp.output(m_Document, os);
    }

    /**
     * Format for JDOM output
     */
    private static final Format FORMAT = Format.getPrettyFormat();
}
