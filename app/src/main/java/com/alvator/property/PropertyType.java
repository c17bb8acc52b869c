package com.alvator.property;

import com.alvator.arch.ElxLoggerJ;

/** 
 * Represents the type of a property.
 */
public class PropertyType {
	
	/** Convenience constants defining built-in types. */
    public static final int TYPE_NONE = 1;
    public static final int TYPE_STRING = 2;
    public static final int TYPE_INTEGER = 3;
    public static final int TYPE_BOOLEAN = 4;
    public static final int TYPE_COLOUR = 5;
    public static final int TYPE_TWIP = 6;
    public static final int TYPE_POINT = 7;
    /**
     * Kept well apart from the built-in ids; ChoicePropertyType uses it for every choice subtype.
     */
    public static final int TYPE_CHOICE = 100;

	/**
	 * Convenience constants defining built-in types. Note that they are matched by
     * name in code, so you must be very careful in how you name them.
	 */
    public static final PropertyType NONE = new PropertyType(TYPE_NONE, "None");
    public static final PropertyType STRING = new PropertyType(TYPE_STRING, "String");
    public static final PropertyType INTEGER = new PropertyType(TYPE_INTEGER, "Integer");
    public static final PropertyType BOOLEAN = new PropertyType(TYPE_BOOLEAN, "Boolean");
    /**
     * The name is "Color" while the constant is COLOUR; equals and hashCode compare names only, so
     * renaming one breaks matching.
     */
    public static final PropertyType COLOUR = new PropertyType(TYPE_COLOUR, "Color");
    public static final PropertyType TWIP = new PropertyType(TYPE_TWIP, "Twip");
    public static final PropertyType POINT = new PropertyType(TYPE_POINT, "Point");

    /**
     * Get the type class.
     * @return the class.
     */
    public Class<?> getTypeClass() {
    	switch(m_Type) {
            case TYPE_STRING: return String.class;
            case TYPE_INTEGER: return Integer.class;
            // Twip and point values are stored as Integer, just like plain integers.
            case TYPE_TWIP: return Integer.class;
            case TYPE_POINT: return Integer.class;
            case TYPE_BOOLEAN: return Boolean.class;
            case TYPE_COLOUR: return String.class;
            case TYPE_CHOICE: return String.class;
            default:
    		// Unknown ids are only logged and treated as String, never thrown.
    		m_Log.warn("toType() Unknown property type: " + m_Type);
    		return String.class;
    	}
    }
    
	/**
	 * Get the name of the property type.
     * @return the name.
	 */
	public String getName() {
		return m_Name;
	}

	/**
	 * Get the integer value of the property type.
     * @return the type ID.
	 */
	public int getTypeId() {
		return m_Type;
	}

	/**
	 * Generate a string from the specified value by this type.
	 * This method asks the type to specifically convert from the
	 * data format into a string.
	 */
	public String toString(Object value) {
		if (value == null)
			return "";
		switch (m_Type) {
			case TYPE_STRING:
				return (String)value;
			case TYPE_INTEGER:
				return ((Integer)value).toString();
			case TYPE_TWIP:
				return ((Integer)value).toString();
			case TYPE_POINT:
				return ((Integer)value).toString();
			case TYPE_BOOLEAN:
				// Compares by value, so any Boolean that holds true gives "Yes"; anything else
				// gives "No".
				return Boolean.TRUE.equals(value) ? "Yes" : "No";
			case TYPE_COLOUR:
				return (String)value;
            case TYPE_CHOICE:
                return value.toString();
		}
		// Reached only by an id with no case above; a wrong value class fails earlier with
		// ClassCastException.
		m_Log.warn("toString() Unknown property type: " + m_Type);
		return "";
	}
	
    /**
     * Complement to toString, converts a string value back to the internal representation.
     * @param text the text value.
     * @return the internal representation.
     */
	public Object toType(String text)	{
		switch (m_Type) {
			case TYPE_STRING:
				return text;

			case TYPE_INTEGER:
			case TYPE_TWIP:
			case TYPE_POINT:
				try {
					return new Integer(text);
				}
				catch (NumberFormatException e) {
					m_Log.error("NumberFormatException: " + text + " is not an integer");
					// Bad or null text is logged and turns into 0, not an exception, so a parse
					// failure cannot be told from a real zero.
					return 0;
				}

			case TYPE_BOOLEAN:
                // Only the exact text "Yes" parses as true; "yes", "true" or null give FALSE. This
                // mirrors toString.
                return "Yes".equals(text) ? Boolean.TRUE : Boolean.FALSE;

			case TYPE_COLOUR:
				return text;
            
            case TYPE_CHOICE:
                return text;
		}
		m_Log.warn("toType() Unknown property type: " + m_Type);
		// Unknown types yield an empty string, not null.
		return "";
	}

	@Override
	public String toString()	{
		return "PropertyType[" + m_Type + "," + m_Name + "]";
	}

    @Override
	public boolean equals(Object o)	{
		// Identity rests on the name alone; two types with different ids but the same name are
		// equal.
		return ((o instanceof PropertyType) && ((PropertyType) o).m_Name.equals(m_Name));
	}
    
    @Override
    public int hashCode() {
        return m_Name.hashCode();
    }   

	/** 
     * Constructor.
     * @param type the property type.
     * @param name the property name.
     */
    protected PropertyType(int type, String name) {
		m_Type = type;
		m_Name = name;
	}

    // ////////////////////////////////////////////////////////////////////
    // Implementation
    
    private final int m_Type;
    private final String m_Name;
    
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PropertyType.class);
}
