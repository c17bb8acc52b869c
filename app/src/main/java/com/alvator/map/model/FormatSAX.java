/*
 * Parses a "format" element (or one with a caller-chosen tag) into a new Format object, which
 * getObject then returns. doStart handles the first start tag that matches the configured tag by
 * reading its attributes and passes every other tag to the base delegate. initAttributes applies
 * the integer, boolean and string attributes in turn, then passes the attributes to the base
 * class. The attribute names and the "Yes" convention mirror those written by Format.copyAttrs and
 * FormatSAXOut.
 */
package com.alvator.map.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 * SAX Parser.
 */
public class FormatSAX extends BasicSAXDelegate {
//========================== instance data
    // model
    protected Format        m_Format;

    // tag names
    private String          m_Tag;

//========================== constructors/finalizers
    public FormatSAX() {
        // With no argument, the delegate matches the same "format" tag used by Format.getTagName.
        this("format");
    }
    
    public FormatSAX( String tagName) {
        m_Tag = tagName;
        // Each delegate builds its own fresh Format, so the constructor defaults remain for any
        // attribute the element leaves out.
        setFormat(new Format());
    }
    
//========================== methods
    public String getTag() {
        return m_Tag;
    }
    
    protected void setFormat(Format format) {
        m_Format = format;
    }
    
    public Object getObject() {
        return m_Format;
    }
    
    /** 
     * Start processing the element.
     * Element tag has already been parsed.
     * Delegate to child delegate if required, but if we handle the tag ourself, make sure to initialize our attributes first.
     * 
     *@param tagName  'local' name, or the name after prefix, if namespaces are enabled
     *@param attrs    Attributes
     */
    protected void doStart( String tagName, Attributes attrs) {
        // m_AttributesInitialized is a flag of the base delegate. While it is false, a tag equal
        // to m_Tag is taken as this object's own element; any other tag, or a later one with the
        // same name, goes to the base class.
        if (!m_AttributesInitialized && tagName.equals(m_Tag))
            initAttributes(attrs);
        else
            super.doStart(tagName, attrs);
    }
    
    /** 
     * Initialize any holder attributes from the passed in Attributes.
     * Pay attention to multi-properties.
     * 
     *@param attrs    Attributes
     */
    protected void initAttributes( Attributes attrs) {
        // Applied whether or not the attribute is present, so a missing "type" replaces the "None"
        // default with null.
        m_Format.setType(attrs.getValue("type"));

        String str = attrs.getValue("min-integer-digits");
        if (str != null) {
            // Starts at 0, so any value that cannot be parsed ends up stored as 0 rather than
            // leaving the default of 1.
            int toSet = 0;
            try {
                toSet = java.lang.Integer.parseInt(str);
            } catch (NumberFormatException e) {
                // A value such as "3pt" is read by dropping the suffix, trimming and multiplying
                // by 20, giving 60. A value like "abc" has no suffix, so it stores 0 without
                // logging; only a "pt" value that still fails to parse is logged.
                if( str.endsWith("pt")) {
                    str = str.substring(0, str.length()-2).trim();
                    try {
                        toSet = java.lang.Integer.parseInt(str);
                        // The same "pt" times-20 rule is repeated for each integer attribute
                        // below, so "2pt" for max-fraction-digits becomes 40.
                        toSet *= 20;
                    } catch (NumberFormatException ee) {
                        m_Log.error("Can't process MinIntegerDigits : "+attrs.getValue("min-integer-digits"));
                    }
                }
            }
            // Called whenever the attribute exists, including after a failed parse.
            m_Format.setMinIntegerDigits(toSet);
        }
        
        str = attrs.getValue("max-integer-digits");
        if (str != null) {
            int toSet = 0;
            try {
                toSet = java.lang.Integer.parseInt(str);
            } catch (NumberFormatException e) {
                if( str.endsWith("pt")) {
                    str = str.substring(0, str.length()-2).trim();
                    try {
                        toSet = java.lang.Integer.parseInt(str);
                        toSet *= 20;
                    } catch (NumberFormatException ee) {
                        m_Log.error("Can't process MaxIntegerDigits : "+attrs.getValue("max-integer-digits"));
                    }
                }
            }
            m_Format.setMaxIntegerDigits(toSet);
        }
        
        str = attrs.getValue("min-fraction-digits");
        if (str != null) {
            int toSet = 0;
            try {
                toSet = java.lang.Integer.parseInt(str);
            } catch (NumberFormatException e) {
                if( str.endsWith("pt")) {
                    str = str.substring(0, str.length()-2).trim();
                    try {
                        toSet = java.lang.Integer.parseInt(str);
                        toSet *= 20;
                    } catch (NumberFormatException ee) {
                        m_Log.error("Can't process MinFractionDigits : "+attrs.getValue("min-fraction-digits"));
                    }
                }
            }
            m_Format.setMinFractionDigits(toSet);
        }
        
        str = attrs.getValue("max-fraction-digits");
        if (str != null) {
            int toSet = 0;
            try {
                toSet = java.lang.Integer.parseInt(str);
            } catch (NumberFormatException e) {
                if( str.endsWith("pt")) {
                    str = str.substring(0, str.length()-2).trim();
                    try {
                        toSet = java.lang.Integer.parseInt(str);
                        toSet *= 20;
                    } catch (NumberFormatException ee) {
                        m_Log.error("Can't process MaxFractionDigits : "+attrs.getValue("max-fraction-digits"));
                    }
                }
            }
            m_Format.setMaxFractionDigits(toSet);
        }
        
        str = attrs.getValue("grouping-used");
        if (str != null) {
            // Only the exact, case-sensitive string "Yes" gives true, so "yes" or "true" turns
            // grouping off; an absent attribute keeps the default.
            m_Format.setGroupingUsed("Yes".equals(str));
        }
        
        str = attrs.getValue("grouping-size");
        if (str != null) {
            int toSet = 0;
            try {
                toSet = java.lang.Integer.parseInt(str);
            } catch (NumberFormatException e) {
                if( str.endsWith("pt")) {
                    str = str.substring(0, str.length()-2).trim();
                    try {
                        toSet = java.lang.Integer.parseInt(str);
                        toSet *= 20;
                    } catch (NumberFormatException ee) {
                        m_Log.error("Can't process GroupingSize : "+attrs.getValue("grouping-size"));
                    }
                }
            }
            m_Format.setGroupingSize(toSet);
        }
        
        str = attrs.getValue("decimal-separator-always-shown");
        if (str != null) {
            m_Format.setDecimalSeparatorAlwaysShown("Yes".equals(str));
        }
        // Like "type", these three are set even when absent, so a missing date-format or
        // time-format replaces the "Short" default with null, and Format.copyAttrs will then omit
        // it on output.
        m_Format.setCustomPattern(attrs.getValue("custom-pattern"));
        m_Format.setDateFormat(attrs.getValue("date-format"));
        m_Format.setTimeFormat(attrs.getValue("time-format"));
        
        // Runs after every Format field has been set, leaving the base delegate's own attribute
        // handling for last.
        super.initAttributes(attrs);
    }
    
    /** 
     * End processing the element.
     * Element end tag has already been parsed.
     * 
     *@param tagName  'local' name, or the name after prefix, if namespaces are enabled
     */
    protected void doEnd( String tagName) {
        // Format has no child elements, so the end tag is left entirely to the base delegate.
        super.doEnd(tagName);
    }

}  // FormatSAX
