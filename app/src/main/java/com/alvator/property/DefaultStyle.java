package com.alvator.property;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.i18n.Name;

import java.util.Collection;

/**
 * Current default style.
 */
public final class DefaultStyle implements IStyle {

    /** Serial version ID. */
	private static final long serialVersionUID = 1L;

    /** 
     * The current default style.
     * @return the style.
     */
    public static DefaultStyle current() {
        // There is only one instance, created when the class loads; the constructor is private.
        return m_DefaultStyle;
    }
    
    // ////////////////////////////////////////////////////////////////////
    // Data Members
    
    /** Trace logger. */
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DefaultStyle.class);

    
    // ////////////////////////////////////////////////////////////////////
    // IStyle implementation
    
    /** 
     * Get style name.
     * @return the name, always "Default".
     */
    public String getName() {
        return "Default";
    }

    /** 
     * Get value of specified property.
     * @param name the property name.
     * @return the value.
     */
    public Object getValue(Name name) {
        // A null result is ambiguous, so contains() is asked only then to tell a registered null
        // default from an unknown name, which is logged but still returns null.
        Object value = m_MasterPropertyList.getDefaultValue(name);
        if (value == null && !m_MasterPropertyList.contains(name))
            m_Log.warn("No property " + name.getName() + " in MasterPropertyList");
        return value;
    }

    // ////////////////////////////////////////////////////////////////////
    // Implementation
    
    private DefaultStyle() {
    }
    
    // ////////////////////////////////////////////////////////////////////
    // Data Members
    
    /** Current style. */
    static DefaultStyle m_DefaultStyle = new DefaultStyle();
      
    /** Current master property list. */
    static IMasterPropertyList m_MasterPropertyList = new NullMasterPropertyList();
    
    
    /** Placeholder master property list that replaces itself with the registered one on first use. */
    private static class NullMasterPropertyList implements IMasterPropertyList {
        
        /**
         * Every method of this placeholder first swaps the static list for the one registered with
         * Elixir, then forwards the call to it.
         */
        public Collection<PropertyData> getPropertyData() {
            ensureLoaded();
            return m_MasterPropertyList.getPropertyData();
        }
        
        public PropertyType getPropertyType(Name name) {
            ensureLoaded();
            return m_MasterPropertyList.getPropertyType(name);
        }
    
        public Object getDefaultValue(Name name) {
            ensureLoaded();
            return m_MasterPropertyList.getDefaultValue(name);
        }

        public boolean contains(Name name) {
            ensureLoaded();
            return m_MasterPropertyList.contains(name);
        }

        public boolean isInherited(Name name) {
            ensureLoaded();
            return m_MasterPropertyList.isInherited(name);
        }

        public Object getValue(Name name, String locale) {
            ensureLoaded();
            return m_MasterPropertyList.getValue(name, locale);
        }
        
        public void register(Name name, PropertyType type, Object defaultValue, boolean i18n, boolean styleable) {
            ensureLoaded();
            m_MasterPropertyList.register(name, type, defaultValue, i18n, styleable);
        }
        
        /**
         * This reassigns the shared static field, so later calls go straight to the looked-up list
         * and this placeholder is no longer used; if the lookup yields null, the forwarding call
         * that follows fails.
         */
        private void ensureLoaded() {
            m_MasterPropertyList = Elixir.get(IMasterPropertyList.class);
        }
    }
}
