/*
 * Splits EDIFACT text into tokens, staying one token ahead of the caller. Each of the three
 * separators becomes a dataless token, and runs of other characters become a DATA token. The
 * constructor reads the first character and builds the first token; next() returns the held token
 * and builds the following one, returning null once input is used up. m_Char holds the current
 * unread character, so a separator that ends a DATA run stays in place for the next call.
 */
package com.alvator.edifact;

import java.io.IOException;
import java.io.Reader;

public class Tokenizer {

    /**
     * Immutable; only the DATA tokens built here carry data, and the one-argument form leaves data
     * null.
     */
    public static class Token {

        public Token(int id) {
            this.id = id;
            this.data = null;
        }

        public Token(int id, String data) {
            this.id = id;
            this.data = data;
        }

        public final int id;
        public final String data;

        @Override
        public String toString() {
            switch (id) {
                case SEGMENT_TERMINATOR:
                    return "<seg>";
                case DATA_ELEMENT_SEPARATOR:
                    return "<,>";
                case COMPONENT_DATA_ELEMENT_SEPARATOR:
                    return "<comp-sep>";
                case START_COMPONENT:
                    return "<component>";
                case END_COMPONENT:
                    return "</component>";
                case DATA:
                    return data;
                case EMPTY_VALUE:
                    return "<empty>";
                default:
                    return "ERROR UNKNOWN id (" + id + ")";
            }
        }
    }

    /**
     * Separator characters are fixed constants.
     */
    public static final char EDIFACT_SEGMENT_TERMINATOR = '\'';
    public static final char EDIFACT_DATA_ELEMENT_SEPARATOR = '+';
    public static final char EDIFACT_COMPONENT_DATA_ELEMENT_SEPARATOR = ':';
    public static final char EDIFACT_RELEASE = '?';
    /**
     * Token built ahead for next(); null marks end of input.
     */
    private Token m_Next;

    public Tokenizer(Reader reader) throws IOException {
        m_Reader = reader;
        // Primes m_Char so buildNext starts with a character in hand.
        advance();
        buildNext();
    }

    public boolean hasNext() {
        return m_Next != null;
    }

    public Token next() throws IOException {
        Token t = m_Next;
        buildNext();
        return t;
    }

    private void buildNext() throws IOException {
        m_Next = null;
        loop:
        while (m_Char != -1) {
            switch (m_Char) {
                case EDIFACT_COMPONENT_DATA_ELEMENT_SEPARATOR: {
                    // A pending DATA run is returned first and the separator stays in m_Char:
                    // 'AB+' gives DATA "AB" and then '+'.
                    if (m_SB.length() > 0) {
                        break loop;
                    }
                    m_Next = new Token(COMPONENT_DATA_ELEMENT_SEPARATOR);
                    advance();
                    return;
                }
                case EDIFACT_DATA_ELEMENT_SEPARATOR: {
                    if (m_SB.length() > 0) {
                        break loop;
                    }
                    m_Next = new Token(DATA_ELEMENT_SEPARATOR);
                    advance();
                    return;
                }
                case EDIFACT_SEGMENT_TERMINATOR: {
                    if (m_SB.length() > 0) {
                        break loop;
                    }
                    m_Next = new Token(SEGMENT_TERMINATOR);
                    advance();
                    return;
                }
                // '?' escapes the next character into the data, so '?+' adds a literal '+' and
                // '??' a '?'; a '?' at end of input adds nothing.
                case EDIFACT_RELEASE: {
                    advance();
                    if (m_Char != -1) {
                        m_SB.append((char) m_Char);
                    }
                    advance();
                    break;
                }
                // Line breaks are dropped everywhere, even inside data.
                case 10:                                        // \n   Ignored
                case 13: {                                      // \r
                    advance();
                    break;
                }
                default: {
                    m_SB.append((char) m_Char);
                    advance();
                }
            }
        }
        // Reached when a separator ends a data run or input ends; at end with an empty buffer
        // m_Next stays null.
        if (m_Next == null && m_SB.length() > 0) {
            m_Next = new Token(DATA, m_SB.toString());
            m_SB.setLength(0);
        }
    }

    private void advance() throws IOException {
        m_Char = m_Reader.read();
    }

    /**
     * START_COMPONENT, EMPTY_VALUE and END_COMPONENT are never produced by this class; Annotation
     * inserts them.
     */
    public static final int SEGMENT_TERMINATOR = 1;
    public static final int DATA_ELEMENT_SEPARATOR = 2;
    public static final int COMPONENT_DATA_ELEMENT_SEPARATOR = 3;
    public static final int START_COMPONENT = 4;
    public static final int EMPTY_VALUE = 5;
    public static final int END_COMPONENT = 6;
    public static final int DATA = 10;

    private final Reader m_Reader;
    /**
     * -1 after the end of the stream, as Reader.read reports.
     */
    private int m_Char;
    private StringBuilder m_SB = new StringBuilder();
}
