/*
 * Splits an RTF byte stream into tokens and builds a tree of groups and nodes from them.
 * getNextToken reads one character at a time from a pushback stream and returns text runs, control
 * words split into name and numeric data, and type-coded tokens for an open brace (5), a close
 * brace (6) and \* (8), pushing back whatever character starts the next token. getTreeRoot calls
 * it until end of stream, opening and closing RtfGroups on braces, and a lang or deflang word
 * naming a known language changes the charset used to decode \'hh escapes. m_Depth follows brace
 * nesting along the way.
 */
package com.alvator.rtf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Applies byte stream to a parser and receives data parsed out of that stream.
 */
public class RtfReader {
    public RtfReader(InputStream in) {
        // The pushback buffer must hold up to two characters, which the hex-escape lookahead can
        // unread together.
        m_In = new PushbackInputStream(in, 4);
        m_Buffer = new StringBuffer();
        m_Depth = 0;
    }

    public void setCharset(Charset charset) {
        m_Charset = charset;
    }

    /**
     * Codes other than these three leave the current charset unchanged.
     */
    public void setLang(int lang) {
        if (lang == 0x0409) // en-US
            m_Charset = Charset.forName("windows-1252");
        else if (lang == 0x0804) // Chinese
            m_Charset = Charset.forName("GB2312");
        else if (lang == 0x0411) // Japanese
            m_Charset = Charset.forName("Shift-JIS");
    }

    public RtfGroup getTreeRoot() throws IOException {
        RtfGroup root = new RtfGroup(null);
        RtfGroup node = root;
        while (true) {
            RtfToken token = getNextToken();
            if (token == null) {
                break;
            } else if ("lang".equals(token.getName()) || "deflang".equals(token.getName())) {
                try {
                    setLang(Integer.parseInt(token.getData()));
                } catch (NumberFormatException ex) {
                }
            }
            if (token.getType() == 5) { // open group
                node = new RtfGroup(node);
            } else if (token.getType() == 6) { // close group
                // A surplus close brace at the root is ignored, and groups left open at end of
                // stream stay in the tree as they are.
                if (node.getParent() != null)
                    node = node.getParent();
            } else {
                new RtfNode(node, token);
            }
        }
        return root;
    }

    public RtfToken getNextToken() throws IOException {
        m_Buffer = new StringBuffer();
        while (true) {
            int c = m_In.read();
            if (c == -1)
                return null;
            if (c == '\\') {
                // Pending text ends at a backslash, which is pushed back so the next call starts
                // with the control word.
                if (m_Buffer.length() > 0) {
                    m_In.unread(c);
                    String text = m_Buffer.toString();
                    m_Buffer.setLength(0);
                    return new RtfToken(text);
                }
                c = m_In.read();

                if (c == '*') {
                    return new RtfToken(8);
                }
                // A run such as \'hh\'hh is gathered into one byte array so that double-byte
                // charsets decode both bytes as one character.
                if (c == '\'') {
                    // consecutive hex-escaped bytes are decoded together
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while (true) {
                        char[] hexCodeArr = new char[2];
                        hexCodeArr[0] = (char) m_In.read();
                        hexCodeArr[1] = (char) m_In.read();
                        baos.write(Integer.parseInt(new String(hexCodeArr), 16));
                        int nb = m_In.read();
                        // Looks ahead for another \' escape; otherwise both characters are pushed
                        // back in reverse order so the backslash is read first next time.
                        if (nb == '\\') {
                            nb = m_In.read();
                            if (nb == '\'') {
                                continue;
                            }
                            m_In.unread(nb);
                            m_In.unread('\\');
                            break;
                        }
                        m_In.unread(nb);
                        break;
                    }
                    ByteBuffer inBuf = ByteBuffer.wrap(baos.toByteArray());
                    CharBuffer outBuf = m_Charset.decode(inBuf);
                    m_Buffer.append(outBuf);

                    // The buffer was empty on entry to this branch, so the token holds only the
                    // decoded characters.
                    String text = m_Buffer.toString();
                    return new RtfToken(text);
                }
                if (c == '\\') {
                    return new RtfToken("\\");
                }
                if (c == '~') {
                    return new RtfToken("\u00a0");
                }
                if (c == '-') {
                    return new RtfToken("\u00ad"); // optional hyphen
                }
                if (c == '_') {
                    return new RtfToken("\u2011"); // non-breaking hyphen
                }

                if (c == '{') {
                    return new RtfToken("{");
                }
                if (c == '}') {
                    return new RtfToken("}");
                }
                // For \fs24 the name is fs and the data 24, and for \li-360 the data is -360; a
                // word with no digits has empty data.
                while (Character.isLetter((char) c)) {
                    m_Buffer.append((char) c);
                    c = m_In.read();
                }
                String name = m_Buffer.toString();
                m_Buffer.setLength(0);
                if (c == '-') {
                    m_Buffer.append((char) c);
                    c = m_In.read();
                }
                while (Character.isDigit((char) c)) {
                    m_Buffer.append((char) c);
                    c = m_In.read();
                }
                // A single space after a control word is its delimiter and is consumed; any other
                // character is pushed back.
                if (!Character.isSpaceChar((char) c)) {
                    m_In.unread(c);
                }
                String data = m_Buffer.toString();
                m_Buffer.setLength(0);
                return new RtfToken(2, name, data);
            } else if (c == '{') {
                // A brace ends pending text and is pushed back; the buffer is replaced at the
                // start of the next call.
                if (m_Buffer.length() > 0) {
                    m_In.unread(c);
                    String text = m_Buffer.toString();
                    return new RtfToken(text);
                }
                ++m_Depth;
                return new RtfToken(5);
            } else if (c == '}') {
                if (m_Buffer.length() > 0) {
                    m_In.unread(c);
                    String text = m_Buffer.toString();
                    return new RtfToken(text);
                }
                --m_Depth;
                return new RtfToken(6);
            } else if (c == '\r' || c == '\n')
                continue;

            m_Buffer.append((char) c);
        }
    }

    /**
     * Rises on each open-brace token and falls on each close-brace token, so it is 0 after
     * balanced input and can go negative.
     */
    public int getDepth() {
        return m_Depth;
    }

    private PushbackInputStream m_In;
    private StringBuffer m_Buffer;
    private int m_Depth;
    /**
     * windows-1252 is used until setLang or setCharset changes it.
     */
    private Charset m_Charset = Charset.forName("windows-1252");
}
