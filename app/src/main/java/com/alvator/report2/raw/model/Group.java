package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.Arrays;
import java.util.Set;

/**
 * Group holds six properties addressed by index from m_IndexOffset; each index-based switch, the
 * name table and the type table must keep the same order.
 */
public class Group implements IBean, PropertyImplementor {
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Group.class);
    /**
     * A convenience method to log and error
     *
     * @param   msg        The message to put into the log
     */
    protected static void logError(String msg) {
                m_Log.error(msg);
    }
    /**
     * A convenience method to log and error
     *
     * @param   msg        The message to put into the log
     * @param   e          Include the details of this exception
     */
    protected static void logError(String msg, Throwable e) {
                m_Log.error(msg, e);
    }
    /**
     * A convenience method to log an info
     *
     * @param   msg        The message to put into the log
     */
    protected static void logInfo(String msg) {
                m_Log.info(msg);
    }
    /**
     * Check hidden property.
     *
     * @return true if the property is hidden, false otherwise
     */
    public static boolean isHidden(String propName) {
        return false;
    }

    @Override
    public String getTagName() {
        return("group");
    }

    @Override
    public void loaded() {
        m_IsLoaded = true;
        if (m_GroupHeader != null) {
            m_GroupHeader.loaded();
        }
        if (m_GroupFooter != null) {
            m_GroupFooter.loaded();
        }
    }

    /**
     * Clean up resources.
     */
    public void dispose() {
        if (m_GroupHeader != null) {
            // The second null test repeats the outer one, so dispose runs at most once per header;
            // the field is cleared afterwards so a later loaded() or dispose() skips it.
            if (m_GroupHeader != null) m_GroupHeader.dispose();
            m_GroupHeader = null;
        }
        if (m_GroupFooter != null) {
            if (m_GroupFooter != null) m_GroupFooter.dispose();
            m_GroupFooter = null;
        }
    }

    public void copyAttrs(Element elem) {
        if (m_Field != null) elem.setAttribute("field", m_Field);
        if (m_SortOrder != null) elem.setAttribute("sort-order", m_SortOrder);
        if (m_GroupHeaderVisible != null) elem.setAttribute("group-header-visible", ((m_GroupHeaderVisible).booleanValue() ? "Yes" : "No"));
        if (m_GroupFooterVisible != null) elem.setAttribute("group-footer-visible", ((m_GroupFooterVisible).booleanValue() ? "Yes" : "No"));
        if (m_GroupOn != null) elem.setAttribute("group-on", m_GroupOn);
        if (m_GroupData != null) elem.setAttribute("group-data", m_GroupData);
    }

    /**
     * Returns a shallow copy of this.
     *
     * @return The copy.
     */
    public Object shallowCopy()
        throws InstantiationException, IllegalAccessException {
        // newInstance calls the no-argument constructor of the runtime class, so subclasses need
        // one; only the section is carried over and every property keeps its field default.
        Group result = (Group) this.getClass().newInstance();
        // copy values of instance variables of result
        result.m_Section = m_Section;
        return(result);
    }

    /**
     * Sets the GroupHeader property.
     *
     * @param groupHeader The new value
     */
    public void setGroupHeader(GroupHeader groupHeader) {
        m_GroupHeader = groupHeader;
        // A null argument throws NullPointerException here, after the field has already been set
        // to null.
        m_GroupHeader.setGroup(this);
    }
    /**
     * Gets the GroupHeader property.
     *
     * @return The GroupHeader property.
     */
    public GroupHeader getGroupHeader() {
        return(m_GroupHeader);
    }

    /**
     * Sets the GroupFooter property.
     *
     * @param groupFooter The new value
     */
    public void setGroupFooter(GroupFooter groupFooter) {
        m_GroupFooter = groupFooter;
        m_GroupFooter.setGroup(this);
    }
    /**
     * Gets the GroupFooter property.
     *
     * @return The GroupFooter property.
     */
    public GroupFooter getGroupFooter() {
        return(m_GroupFooter);
    }

    /**
     * Sets the Section property.
     *
     * @param section The new value
     */
    public void setSection(Section section) {
        m_Section = section;
    }
    /**
     * Gets the Section property.
     *
     * @return The Section property.
     */
    public Section getSection() {
        return(m_Section);
    }

    /**
     * Cache local properties.
     */
    public void cacheProperties() {
        int count = getPropertyCount();
        for(int i = 0; i < count; i++) {
            // With getDefaultPropertyValue returning null here, this loop only rewrites nulls with
            // null; it has an effect only when a subclass supplies defaults.
            if(getLocalPropertyValue(i) == null) {
                setPropertyValue(i, getDefaultPropertyValue(i));
            }
        }
    }

    /**
     * Gets the Field property.
     *
     * @return The Field property.
     */
    public String getField() {
        if(m_Field != null) {
            return(m_Field);
        } else {
            return((String) getDefaultPropertyValue(Group.m_IndexOffset + 1 - 1));
        }
    }
    /**
     * Sets the Field property.
     *
     * @param field The new value
     */
    public void setField(String field) {
        m_Field = field;
    }
    /**
     * Gets the SortOrder property.
     *
     * @return The SortOrder property.
     */
    public String getSortOrder() {
        if(m_SortOrder != null) {
            return(m_SortOrder);
        } else {
            return((String) getDefaultPropertyValue(Group.m_IndexOffset + 2 - 1));
        }
    }
    /**
     * Sets the SortOrder property.
     *
     * @param sortOrder The new value
     */
    public void setSortOrder(String sortOrder) {
        m_SortOrder = sortOrder;
    }
    /**
     * Gets the GroupHeaderVisible property.
     *
     * @return The GroupHeaderVisible property.
     */
    public boolean isGroupHeaderVisible() {
        Boolean temp = m_GroupHeaderVisible;
        if(temp == null) {
            temp = ((Boolean) getDefaultPropertyValue(Group.m_IndexOffset + 3 - 1));
        }
        // A null local value and a null default give a NullPointerException; the field starts as
        // TRUE, so this happens only after an explicit null is set.
        return(temp.booleanValue());
    }
    /**
     * Sets the GroupHeaderVisible property.
     *
     * @param groupHeaderVisible The new value
     */
    public void setGroupHeaderVisible(boolean groupHeaderVisible) {
        m_GroupHeaderVisible = Boolean.valueOf(groupHeaderVisible);
    }
    /**
     * Sets the GroupHeaderVisible property.
     *
     * @param groupHeaderVisible The new value
     */
    public void setGroupHeaderVisible(Boolean groupHeaderVisible) {
        m_GroupHeaderVisible = groupHeaderVisible;
    }
    /**
     * Gets the GroupFooterVisible property.
     *
     * @return The GroupFooterVisible property.
     */
    public boolean isGroupFooterVisible() {
        Boolean temp = m_GroupFooterVisible;
        if(temp == null) {
            temp = ((Boolean) getDefaultPropertyValue(Group.m_IndexOffset + 4 - 1));
        }
        return(temp.booleanValue());
    }
    /**
     * Sets the GroupFooterVisible property.
     *
     * @param groupFooterVisible The new value
     */
    public void setGroupFooterVisible(boolean groupFooterVisible) {
        m_GroupFooterVisible = Boolean.valueOf(groupFooterVisible);
    }
    /**
     * Sets the GroupFooterVisible property.
     *
     * @param groupFooterVisible The new value
     */
    public void setGroupFooterVisible(Boolean groupFooterVisible) {
        m_GroupFooterVisible = groupFooterVisible;
    }
    /**
     * Gets the GroupOn property.
     *
     * @return The GroupOn property.
     */
    public String getGroupOn() {
        if(m_GroupOn != null) {
            return(m_GroupOn);
        } else {
            return((String) getDefaultPropertyValue(Group.m_IndexOffset + 5 - 1));
        }
    }
    /**
     * Sets the GroupOn property.
     *
     * @param groupOn The new value
     */
    public void setGroupOn(String groupOn) {
        m_GroupOn = groupOn;
    }
    /**
     * Gets the GroupData property.
     *
     * @return The GroupData property.
     */
    public String getGroupData() {
        if(m_GroupData != null) {
            return(m_GroupData);
        } else {
            return((String) getDefaultPropertyValue(Group.m_IndexOffset + 6 - 1));
        }
    }
    /**
     * Sets the GroupData property.
     *
     * @param groupData The new value
     */
    public void setGroupData(String groupData) {
        m_GroupData = groupData;
    }

    /**
     * Get names of exposed getters/setters.
     *
     * @param beans Set into which names of access methods will be put.
     */
    public void getPropertyNames(Set<Name> beans) {
        beans.addAll(Arrays.asList(m_PropertyNames));
    }
	
    /**
     * Get property count.
     * 
     * @return Number of properties.
     */
    public int getPropertyCount() {
        // Count is offset plus six; with offset 0, valid indexes are 0 to 5.
        return(m_IndexOffset + m_PropertyNameStrings.length);
    }
	
    /**
     * Get property count.
     * 
     * @return Number of properties.
     */
    public static int getStaticPropertyCount() {
        return(m_IndexOffset + m_PropertyNameStrings.length);
    }
	
    /**
     * Get property index from name.
     * 
     * @param name Name of property
     * @return Index value of property.
     */
    public int getPropertyIndex(String name) {
        // indexOf returns a position within this class's names only, so the offset is added to
        // give the global index.
        int ret = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if(ret < 0) {
            throw new IllegalArgumentException(
                "Name: " + name + " not found in " + this.getClass().getName());
        }
        return(ret + m_IndexOffset);
    }
        /**
        * Workhorse routine for obtaining a properties property.
        *
        * @return Property object for this property
        */
    public Property getProperty(Name name) {
        int ret = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if(ret < 0) {
            throw new IllegalArgumentException(
                "Name: " + name.getName() + " not found in " +
                this.getClass().getName());
        }
        ret += m_IndexOffset;
        return(new Property(this, ret));
    }

    /**
     * Gets name for property by index.
     *
     * @param index Property index.
     * @return Name for property.
     */
    public Name getPropertyName(int index) {
        // An index below the offset or past the last property throws
        // ArrayIndexOutOfBoundsException.
        return(m_PropertyNames[index - m_IndexOffset]);
    }
	
    /**
     * Gets property type for property by index.
     *
     * @param index Property index.
     * @return Property type for property.
     */
    public PropertyType getPropertyType(int index) {
        return(m_PropertyTypes[index - m_IndexOffset]);
    }
    /**
     * Set property value by index.
     * 
     * @param value New value.
     */
    public void setPropertyValue(int index, Object value) {
        try {
            // From here on index is relative, so the error messages below show the relative index
            // and not the one passed in.
            index -= m_IndexOffset;
            switch(index) {
                case 0:
                    // A value of the wrong type throws ClassCastException, which the catch turns
                    // into IllegalArgumentException.
                    m_Field = (String) value;
                    break;
                case 1:
                    m_SortOrder = (String) value;
                    break;
                case 2:
                    m_GroupHeaderVisible = (Boolean) value;
                    break;
                case 3:
                    m_GroupFooterVisible = (Boolean) value;
                    break;
                case 4:
                    m_GroupOn = (String) value;
                    break;
                case 5:
                    m_GroupData = (String) value;
                    break;
                default:
                    throw new IllegalArgumentException(
                        "No such property index: " + index +
                        " in " + getClass());
            }
        } catch(Exception e) {
            // A null value is reported without a class; a null for a valid index is simply stored
            // and never reaches this.
            throw new IllegalArgumentException(
                "Error setting " + index +
                " with " + value + "(" + (value == null ? null : value.getClass()) +
                ") : " + e);
        }
    }
	
    /**
    * Workhorse routine for obtaining a properties property by name.
    *
    * @return Properties entry for this property, or null if not found.
    */
    public Object getPropertyValue(Name name) {
        int ret = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        // Unknown names give null here, while getProperty and getPropertyIndex throw for the same
        // input.
        if (ret < 0) return null;
        return(getPropertyValue(m_IndexOffset + ret));
    }

    /**
     * Get property value for index.
     * 
     * @param index
     * @return Property value.
     */
    public Object getPropertyValue(int index) {
        Object ret = getLocalPropertyValue(index);
        if(ret == null) {
            ret = getDefaultPropertyValue(index);
        }
        return(ret);
    }
	
    /**
     * @param index
     * @return true if property has local (potentially undefined) value.
     */
    public boolean isLocalPropertyValue(int index) {
        return(false);
    }
	
    /**
     * Get whether property is editable.
     *
     * @param index, property index
     * @return true, it's editable.
     */
    public boolean isPropertyEditable(int index) {
        return(true);
    }

    /**
     * Get local property value for index.
     * 
     * @param index
     * @return Property value.
     */
    protected Object getLocalPropertyValue(int index) {
        // The case order must match m_PropertyNameStrings and setPropertyValue.
        switch(index - m_IndexOffset) {
            case 0:
                return(m_Field);
            case 1:
                return(m_SortOrder);
            case 2:
                return(m_GroupHeaderVisible);
            case 3:
                return(m_GroupFooterVisible);
            case 4:
                return(m_GroupOn);
            case 5:
                return(m_GroupData);
            default:
                throw new IllegalArgumentException(
                    "No such property index " + index + " in " + getClass());
        }
    }
    /**
     * Get default property value for index.
     * 
     * @param index
     * @return Property value.
     */
    protected Object getDefaultPropertyValue(int index) {
        return(null);
    }

    /**
     * Property name strings.
     */
    private static String []m_PropertyNameStrings = {
        "Group.Field".intern(),
        "Group.SortOrder".intern(),
        "Group.GroupHeaderVisible".intern(),
        "Group.GroupFooterVisible".intern(),
        "Group.GroupOn".intern(),
        "Group.GroupData".intern(),
    };
    /**
     * Property type strings.
     */
    private static String []m_PropertyTypeStrings = {
        "Choice.DataField",
        "Choice.Sort",
        "Boolean",
        "Boolean",
        "Choice.GroupOn",
        "String",
    };
    /**
     * Property list offsets.
     */
    private static int m_IndexOffset = 0;
    /**
     * Names of the properties in the Group  displayed via the Property Table.
     */
    private static Name []m_PropertyNames;
    /**
     * Types for above properties.
     */
    private static PropertyType []m_PropertyTypes;
    /* Init properties. */
    static {
        // A failure here is only logged, leaving the name and type arrays partly filled or null,
        // so later lookups can fail.
        try {
            int count = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[count];
            m_PropertyTypes = new PropertyType[count];
            for(int i = 0; i < count; i++) {
                m_PropertyNames[i] = 
                    BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = 
                    BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch(Throwable e) {
            logError("Error in property initialization", e);
        }
    }

    /**
     * Getter for property m_IndexOffset.
     *
     * @return Base value of property list offset.
     */
    public static int getIndexOffset() {
        return(m_IndexOffset);
    }

    /**
     * Return a deep copy of this property.
     *
     * @return The copy.
     */
    public Group deepCopy() {
        Group ret = new Group();
        copyInto(ret);
        return(ret);
    }

    /**
     * Construct the contents of this property.
     *
     * @param ret Where to put all this property's contents.
     */
    protected void copyInto(Group ret) {
        // The section reference is shared, not copied, while header and footer are copied deeply
        // and pointed back at the new group.
        ret.m_Section = m_Section;
        ret.m_Field = m_Field;
        ret.m_SortOrder = m_SortOrder;
        ret.m_GroupHeaderVisible = m_GroupHeaderVisible;
        ret.m_GroupFooterVisible = m_GroupFooterVisible;
        ret.m_GroupOn = m_GroupOn;
        ret.m_GroupData = m_GroupData;
        if(m_GroupHeader != null) {
            ret.m_GroupHeader = m_GroupHeader.deepCopy();
            ret.m_GroupHeader.setGroup(ret);
        }
        if(m_GroupFooter != null) {
            ret.m_GroupFooter = m_GroupFooter.deepCopy();
            ret.m_GroupFooter.setGroup(ret);
        }
    }

    /**
     * Set once loading has finished.
     */
    protected boolean m_IsLoaded = false;
    /**
     * Header and footer hold a back reference to this group, set by the setters and by copyInto.
     */
    protected GroupHeader m_GroupHeader;
    protected GroupFooter m_GroupFooter;
    /**
     * The Section this object belongs to.
     */
    protected transient Section m_Section;
    /**
     * The Field property.
     */
    protected String m_Field = "";
    /**
     * The SortOrder property.
     */
    protected String m_SortOrder = "None";
    /**
     * The GroupHeaderVisible property.
     */
    protected Boolean m_GroupHeaderVisible = Boolean.TRUE;
    /**
     * The GroupFooterVisible property.
     */
    protected Boolean m_GroupFooterVisible = Boolean.TRUE;
    /**
     * The GroupOn property.
     */
    protected String m_GroupOn = "Each Value";
    /**
     * The GroupData property.
     */
    protected String m_GroupData = "";
}
