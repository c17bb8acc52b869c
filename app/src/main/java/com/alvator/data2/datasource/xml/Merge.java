/*
 * Fixed set of ways to combine several XPath matches for one column, each with a name and a
 * separator. Each constant registers itself by name, so lookup finds it; unknown names return
 * null.
 */
package com.alvator.data2.datasource.xml;

import java.util.HashMap;
import java.util.Map;

public final class Merge {
    
    public static final Merge lookup(String name) {
        return m_MergeMap.get(name);
    }
    
    private Merge(String name, String separator) {
        m_Name = name;
        m_Separator = separator;
        m_MergeMap.put(name, this);
    }
    
    public String getName() {
        return m_Name;
    }
    
    public String toString() {
        return m_Name;
    }
    
    public String getSeparator() {
        return m_Separator;
    }
    
    /**
     * Declared before the constants so the map exists when their constructors register them.
     */
    private static Map<String, Merge> m_MergeMap = new HashMap<String, Merge>();
    
    public static final Merge COMMA = new Merge("Comma", ",");
    public static final Merge SEMICOLON = new Merge("Semicolon", ";");
    public static final Merge SPACE = new Merge("Space", " ");
    public static final Merge NEWLINE = new Merge("Newline", "\n");
    public static final Merge TAB = new Merge("Tab", "\t");
    public static final Merge NONE = new Merge("None", "");
    /**
     * A null separator makes a column keep only its first match; GROUP instead splits records per
     * matched element.
     */
    public static final Merge NO_MERGE = new Merge("No-Merge", null);
    public static final Merge GROUP = new Merge("Group", null);
    
    public static final Merge[] ARRAY = {
        COMMA, SEMICOLON, SPACE, NEWLINE, TAB, NONE, NO_MERGE, GROUP
    };
    
    private String m_Name;
    private String m_Separator;
}
