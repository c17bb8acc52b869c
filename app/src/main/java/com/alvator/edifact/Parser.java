/*
 * Parses an EDIFACT interchange into a TreeNode tree and renders it as XML elements. The
 * InputStream constructor first sniffs the character set from the UNB header, then the Reader
 * constructor walks Annotation's tokens. Segments hang under the root, each bracketed composite
 * becomes a "component" child of its segment, and values and EMPTY_VALUE become "simple" leaves.
 * getTree exposes that tree, and getDocument converts it again on each call.
 */
package com.alvator.edifact;

import com.alvator.edifact.Tokenizer.Token;
import com.alvator.jdom.Document;
import com.alvator.jdom.Element;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class Parser {

    /**
     * Has no parent and no token; the constructor names it EDIFACT.
     */
    private final TreeNode m_Root = new TreeNode(null, null);

    public Parser(InputStream stream) throws IOException {
        this(buildReader(stream));
    }

    private static Reader buildReader(InputStream stream) throws IOException {
        // Buffering supplies the mark/reset support that determineEncoding requires to peek at the
        // header and then rewind.
        stream = new BufferedInputStream(stream);
        String encoding = determineEncoding(stream);
        return new InputStreamReader(stream, encoding);
    }

    public Parser(Reader reader) throws IOException {
        TreeNode root = m_Root;
        root.setName("EDIFACT");
        Annotation annotation = new Annotation(new Tokenizer(reader));
        TreeNode currentParent = new TreeNode(root, null);
        // The first token is used as the first segment's tag, so the input must begin with one,
        // such as UNB.
        currentParent.setName(annotation.next().data);
        while (annotation.hasNext()) {
            Token t = annotation.next();
            // A terminator ends the segment. Annotation has already closed any composite, so one
            // step up reaches the root. For 'UNH+1+ORDERS:D:96A'' the tree is UNH with simple 1
            // and a component holding ORDERS, D and 96A.
            if (t.id == Tokenizer.SEGMENT_TERMINATOR) {
                if (currentParent != root) {
                    currentParent = currentParent.getParent();
                }
                // The token after a terminator names the next segment; null means input ended and
                // the parent stays at the root.
                Token segmentName = annotation.next();
                if (segmentName != null) {
                    // The segment node keeps the terminator token, whose data is null, so the
                    // segment gets no text in the XML.
                    currentParent = new TreeNode(currentParent, t);
                    currentParent.setName(segmentName.data);
                }
            } else if (t.id == Tokenizer.START_COMPONENT) {
                currentParent = new TreeNode(currentParent, t);
                currentParent.setName("component");
            } else if (t.id == Tokenizer.END_COMPONENT) {
                if (currentParent != root) {
                    currentParent = currentParent.getParent();
                }
            } else if (t.id == Tokenizer.DATA_ELEMENT_SEPARATOR ||
                       t.id == Tokenizer.COMPONENT_DATA_ELEMENT_SEPARATOR) {
                continue;
            } else {
                // DATA and EMPTY_VALUE tokens become leaves; EMPTY_VALUE has no data, giving an
                // empty element.
                new TreeNode(currentParent, t).setName("simple");
            }
        }
    }

    private static String determineEncoding(InputStream stream) throws IOException{
        if (!stream.markSupported()) {
            throw new IOException("Mark not supported on " + stream);
        }
        // Only bytes 0 to 7 are examined: 'UNB', then '+UNO' and the letter after it; reset
        // rewinds to this mark.
        stream.mark(10);
        // Kept when bytes 3 to 6 are not '+UNO'.
        String charset = "646";
        byte[] b = new byte[10];
        stream.read(b);
        if (b[0] != 'U' || b[1] != 'N' || b[2] != 'B') {
            throw new IOException("Missing UNB header");
        }
        if (b[3] == '+' && b[4] == 'U' && b[5] == 'N' && b[6] == 'O') {
            // For example 'UNB+UNOC' selects ISO-8859-1; A and B both give the default, and any
            // unlisted letter throws.
            switch (b[7]) {
                case 'A':
                    charset = "646";           // IRV
                    break;
                case 'B':
                    charset = "646";           // IRV
                    break;
                case 'C':
                    charset = "ISO-8859-1";    // West European
                    break;
                case 'D':
                    charset = "ISO-8859-2";    // East European
                    break;
                case 'E':
                    charset = "ISO-8859-5";    // Cyrillic
                    break;
                case 'F':
                    charset = "ISO-8859-7";    // Greek
                    break;
                case 'G':
                    charset = "ISO-8859-3";
                    break;
                case 'H':
                    charset = "ISO-8859-4";
                    break;
                case 'I':
                    charset = "ISO-8859-6";
                    break;
                case 'J':
                    charset = "ISO-8859-8";
                    break;
                case 'K':
                    charset = "ISO-8859-9";
                    break;
                case 'X':
                    charset = "ISO-2022-CN-CNS";
                    break;
                case 'Y':
                    charset = "ISO-10646-UCS-2";
                    break;
                default:
                    throw new RuntimeException("Unexpected encoding: " + b[7]);
            }
        }
        // Rewinding lets the reader see the header from its first byte.
        stream.reset();
        return charset;
    }

    public TreeNode getTree() {
        // The same root instance on every call, not a copy.
        return m_Root;
    }

    public Document getDocument() {
        return new Document(buildXML(m_Root));
    }

    /**
     * Recursive, one element per node; a node without a name becomes "item", and text comes only
     * from tokens that carry data.
     */
    private static Element buildXML(TreeNode node) {
        String name = node.getName();
        if (name == null) {
            name = "item";
        }
        Element element = new Element(name);
        Token token = node.getToken();
        if (token != null && token.data != null) {
            element.setText(token.data);
        }
        List<TreeNode> children = node.getChildren();
        for (TreeNode child : children) {
            element.addContent(buildXML(child));
        }
        return element;
    }
}
