package com.alvator.rtf;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes an RTF document: the header group is opened on construction and closed by close.
 * Control words get their delimiting space only when text follows them; text is escaped (\, {, }
 * and characters past 7-bit ASCII as \\uN?).
 */
public class RTFWriter {

    public RTFWriter(Writer out) throws IOException {
        m_Out = out;
        m_Out.write("{\\rtf1\\ansi\\ansicpg1252\\deff0\\uc1");
        m_NeedSpace = true;
    }

    /** Writes the control word \word (word may carry its parameter, e.g. "fs24"). */
    public void command(String word) throws IOException {
        m_Out.write('\\');
        m_Out.write(word);
        m_NeedSpace = true;
    }

    public void push() throws IOException {
        m_Out.write('{');
        m_NeedSpace = false;
    }

    public void pop() throws IOException {
        m_Out.write('}');
        m_NeedSpace = false;
    }

    public void text(String text) throws IOException {
        if (text == null || text.length() == 0) {
            return;
        }
        if (m_NeedSpace) {
            m_Out.write(' ');
            m_NeedSpace = false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '{' || c == '}') {
                m_Out.write('\\');
                m_Out.write(c);
            } else if (c == '\t') {
                m_Out.write("\\tab ");
            } else if (c == '\n') {
                m_Out.write("\\line ");
            } else if (c < 0x80) {
                m_Out.write(c);
            } else {
                m_Out.write("\\u" + (short) c + "?");
            }
        }
    }

    /** Writes RTF that is already formed, as it stands. */
    public void passThrough(String rtf) throws IOException {
        m_Out.write(rtf);
        m_NeedSpace = false;
    }

    public void newline() throws IOException {
        m_Out.write("\r\n");
        m_NeedSpace = false;
    }

    public void newPage() throws IOException {
        command("page");
        newline();
    }

    public void close() throws IOException {
        m_Out.write('}');
        m_Out.flush();
        m_Out.close();
    }

    private final Writer m_Out;
    private boolean m_NeedSpace;
}
