package com.alvator.property;

import java.util.List;

/**
 * Represents a {@code PropertyType} that allows the selection of a value
 * from a list of choices.
 */
public class ChoicePropertyType extends PropertyType {

    /**
     * Without a choices array, getChoices returns null until a subclass supplies its own list.
     */
    public ChoicePropertyType(String name) {
        super(PropertyType.TYPE_CHOICE, name);
    }

    /** Constructor. */
    public ChoicePropertyType(String name, Object[] choices) {
        super(PropertyType.TYPE_CHOICE, name);
        m_Choices = choices;
    }
   
    /**
     * The holders argument is ignored here and the same array is returned for any selection; the
     * array is shared, not copied.
     */
    public Object[] getChoices(List<? extends PropertyHolder> holders) {
        return m_Choices;
    }

    @Override
    public Class<?> getTypeClass() {
        // Returns this subclass's class, not String.class as PropertyType.getTypeClass would for
        // TYPE_CHOICE.
        return this.getClass();
    }

    // /////////////////////////////////////////////////////////////////////
    // Data Members

    private Object[] m_Choices;

    // //////////////////////////////////////////////////////////////////////
    // Property implementation
    
    public boolean isI18N() {
        return false;
    }
    
    public boolean isEditable() {
        return false;
    }
}
