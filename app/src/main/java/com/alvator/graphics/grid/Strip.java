package com.alvator.graphics.grid;

/**
 * A "strip" is a run of text of one character type,
 * rendered together.
 */
public class Strip {

    /** Latin */
    public static final int LATIN = 1;

    /** CJK */
    public static final int CJK = 2;

    /* Joined */
    public final static int JOINED = 3;

    /** The string */
    private final String m_String;

    /** The type */
    private final int m_Type;

    /**
     * Create a new Strip.
     *
     * @param s The string
     * @param type The type
     */
    public Strip( final String s, final int type ) {

        // Trimming means whitespace-only input gives an empty string. Renderers treat that as a
        // blank box, but the LR_TB and RL_TB paths draw nothing for it.
        m_String = s.trim();
        m_Type = type;
    }

    /**
     * Get the string.
     *
     * @return The string
     */
    public String getString() {

        return m_String;
    }

    /**
     * Get the type.
     *
     * @return The type
     */
    public int getType() {

        return m_Type;
    }
}
