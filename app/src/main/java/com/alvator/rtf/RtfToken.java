package com.alvator.rtf;

/**
 * One token read from RTF: a control word (type 2, with its name and numeric parameter as data),
 * an open (5) or close (6) group, text (7, the text as data), or the ignorable-destination mark
 * \* (8).
 */
public class RtfToken {
    public static final int CONTROL_WORD = 2;
    public static final int OPEN_GROUP = 5;
    public static final int CLOSE_GROUP = 6;
    public static final int TEXT = 7;
    public static final int IGNORABLE = 8;

    public RtfToken(String text) {
        this(TEXT, null, text);
    }

    public RtfToken(int type) {
        this(type, null, null);
    }

    public RtfToken(int type, String name, String data) {
        m_Type = type;
        m_Name = name;
        m_Data = data;
    }

    public int getType() {
        return m_Type;
    }

    public String getName() {
        return m_Name;
    }

    public String getData() {
        return m_Data;
    }

    public String toString() {
        return m_Type == CONTROL_WORD ? "\\" + m_Name + m_Data : m_Type == TEXT ? m_Data : "<" + m_Type + ">";
    }

    private final int m_Type;
    private final String m_Name;
    private final String m_Data;
}
