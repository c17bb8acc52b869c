package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.DefaultStyle;
import com.alvator.property.IStyle;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.StyleManager;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.Arrays;
import java.util.Set;

/**
 * Section header class.
 */
public class SectionHeader extends TOCElementHolder implements IBean, PropertyImplementor {

  // Default main property set

  protected Boolean m_KeepWithNext;

  public static boolean isHidden(String methodName) {
    if (BeanUtil.methodMatches(methodName, "RawModelElement.Fill")) {
      return true;
    }
    return false;
  }

  /**
   * Get the tag name.
   *
   * @return the tag name as string.
   */
  public String getTagName() {
    return "section-header";
  }

  /**
   * Recache items after reading/construction.
   */
  public void loaded() {
    super.loaded();
  }

  /**
   * Called when the extended object is about to be destroyed.
   */
  public void dispose() {
  }

  /**
   * Copy the list attributes into a Element.
   *
   * @param elem the element to copy into.
   */
  public void copyAttrs(Element elem)
  {
    // Written only when a local value is set, so an unset value stays inherited on reload.
    if (m_KeepWithNext != null) elem.setAttribute("keep-with-next", m_KeepWithNext.booleanValue() ? "Yes":"No");
    super.copyAttrs(elem);
  }

  /**
   * Creates and returns a copy of this object.
   *
   * Shallow copy creates the component in the target and then assigns the
   * source's field values to the corresponding copy fields.
   * Modifications to reference fields will cause corresponding
   * modifications in both.
   *
   * @return     a copy of this instance.
   * @see        #deepCopy
   */
  public Object shallowCopy() throws InstantiationException, IllegalAccessException {
    // m_KeepWithNext is not copied here; only deepCopy, through copyInto, carries it.
    return (SectionHeader)super.shallowCopy();
  }

  @Override
  public void cacheProperties() {
    int count = getPropertyCount();
    for (int i = 0; i < count; ++i) {
      // Null local values are replaced by defaults, so after this call isLocalPropertyValue
      // reports true for every index whose default resolved to a value.
      if (getLocalPropertyValue(i) == null) setPropertyValue(i, getDefaultPropertyValue(i));
    }
  }

  /**
   * Get the "isKeepWithNext" property, falling back to the default value.
   */
  public boolean isKeepWithNext() {
    Object v = m_KeepWithNext;
    // The index of the first own property, equal to m_IndexOffset. A null default would fail when
    // unboxed below.
    if (v == null)
      v = getDefaultPropertyValue(m_IndexOffset+1-1);
    return ((Boolean)v).booleanValue();
  }

  /**
   * Set the "KeepWithNext" attribute.
   */
  public void setKeepWithNext(boolean set) {
    m_KeepWithNext = Boolean.valueOf(set);
  }

  /**
   * Set the "KeepWithNext" attribute.
   */
  public void setKeepWithNext(Boolean set) {
    // Passing null clears the local value, so the default resolution applies again.
    m_KeepWithNext = set;
  }

  /**
   * Get a set of our property names.
   *
   * @param set the Set to add to.
   */
  public void getPropertyNames(Set<Name> set) {
    set.addAll(Arrays.asList(m_PropertyNames));
    super.getPropertyNames(set);
    // The Fill name is removed after the superclass adds its names, so it stays out even if
    // inherited.
    set.remove(Name.apply("RawModelElement.Fill",""));
  }

  /**
   * Get the total count of properties (inherited plus our own).
   *
   * @return the total the total count of properties.
   */
  public int getPropertyCount() {
    return m_IndexOffset + m_PropertyNameStrings.length;
  }

  /**
   * Get the total count of properties (inherited plus our own)
   * without an object instance.
   * {@link #getPropertyCount()} is used for the current instance.
   *
   * @return the total the total count of properties.
   */
  public static int getStaticPropertyCount() {
    return m_IndexOffset + m_PropertyNameStrings.length;
  }

  /**
   * Get the index of a property by given name.
   *
   * @param s the property name
   * @return the index of the property
   */
  public int getPropertyIndex(String s) {
    int result = BeanUtil.indexOf(s, m_PropertyNameStrings);
      if (result < 0) return super.getPropertyIndex(s);
      return result+m_IndexOffset;
  }

  /**
   * Get a named property.
   *
   * @param s the property name
   * @return the property.
   */
  public Property getProperty(Name s) {
    int result = BeanUtil.indexOf(s.getName(), m_PropertyNameStrings);
      if (result < 0) return super.getProperty(s);
      result += m_IndexOffset;
      return new Property(this, result);
  }

  /**
   * Get the indexed property name.
   *
   * @param index the property index.
   *
   * @return the property name.
   */
  public Name getPropertyName(int index) {
    if (index < m_IndexOffset) return super.getPropertyName(index);
    return m_PropertyNames[index-m_IndexOffset];
  }

  /**
   * Get the indexed property type.
   *
   * @param index the property index.
   *
   * @return the property type.
   */
  public PropertyType getPropertyType(int index) {
    if (index < m_IndexOffset) return super.getPropertyType(index);
    return m_PropertyTypes[index-m_IndexOffset];
  }

  /**
   * Set the indexed property value for a local override.
   *
   * @param index  the property index.
   * @param value  the property value.
   */
  public void setPropertyValue(int index, Object value) {
    if (index < m_IndexOffset) {
      super.setPropertyValue(index, value);
      return;
    }
    try {
      switch (index-m_IndexOffset) {
        case 0:
          // Index 0 matches "Common.KeepWithNext"; a value that is not a Boolean fails the cast
          // and is rethrown with context.
          m_KeepWithNext = (Boolean)value; /* Boolean */
        break;
        default: throw new IllegalArgumentException(
            "No such property index: "+(index-m_IndexOffset)+" in "+
                this.getClass());
      }
    } catch (Exception ex) {
      // A null value passes the cast; if another failure is caught, it is reported without a
      // class.
      throw new IllegalArgumentException("Error setting "+
          (index-m_IndexOffset)+" with "+value+"("+
          (value == null ? null : value.getClass())+") : "+ex);
    }
  }

  /**
   * Get the named property value.
   *
   * @param name  the property name.
   * @return the property value.
   */
  public Object getPropertyValue(Name name) {
    int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
    if (index < 0) return super.getPropertyValue(name);
    return getPropertyValue(index+m_IndexOffset);
  }

  @Override
  public boolean isLocalPropertyValue(int index) {
    // True only when the value is set on this header itself rather than resolved from a style.
    return getLocalPropertyValue(index) != null;
  }

  /**
   * Get the local override version of an indexed property value.
   *
   * @param index  the property index.
   * @return the property value.
   */
  protected Object getLocalPropertyValue(int index) {
    if (index < m_IndexOffset) return super.getLocalPropertyValue(index);
    switch (index-m_IndexOffset) {
      case 0:
        return m_KeepWithNext;
      default: throw new IllegalArgumentException(
          "No such property index "+(index-m_IndexOffset)+" in "+this.getClass());
    }
  }

  protected Object getDefaultPropertyValue(int index) {
    if (index < m_IndexOffset) return super.getDefaultPropertyValue(index);
    Object r = null;
        Name name = m_PropertyNames[index-m_IndexOffset];
        // Resolution order: own style, then the parent for inherited names, then the provider's
        // default style, then the global default.
        if (m_Style != null) r = m_Style.getValue(name);
        // The parent is consulted only for names that StyleManager marks as inherited.
        if (r == null && StyleManager.isInherited(name)) {
        IStyledElement parent = getParentStyledElement();
        if (parent != null)
        r = parent.getPropertyValue(name);
        }
        if (r == null) {
        IResourceProvider provider = getResourceProvider();
        if (provider != null) {
            IStyle style = provider.getStyle(getDefaultStyle());
            if (style != null)  r = style.getValue(name);
        }
        }
        // The global default is the last fallback and may still give null.
        if (r == null) r = DefaultStyle.current().getValue(name);
        return r;
  }

  // Internal type information for the property set.

  private static String[] m_PropertyNameStrings =
  new String[]{
    "Common.KeepWithNext".intern()
  };

  private static String[] m_PropertyTypeStrings =
  new String[]{
    "Boolean"
  };
  // initializers for our item data structures

  private static int m_IndexOffset;
  private static Name[]   m_PropertyNames = null;
  private static PropertyType[] m_PropertyTypes = null;

  static {
    try {
      // Own index 0 is placed right after all of TOCElementHolder's properties.
      m_IndexOffset = TOCElementHolder.getStaticPropertyCount();
      int count = m_PropertyNameStrings.length;

      m_PropertyNames   = new Name[count];
      m_PropertyTypes   = new PropertyType[count];

      for (int i = 0; i < count; ++i) {
        m_PropertyNames[i]   = BeanUtil.getName(m_PropertyNameStrings[i]);
        m_PropertyTypes[i]   = BeanUtil.getType(m_PropertyTypeStrings[i]);
      }
    } catch (Throwable t) {
      logError("Error in property initialization", t);
    }
  }

  /**
   * Gets the index offset.
   *
   * @return the index offset.
   */
  public static int getIndexOffset() {
    return m_IndexOffset;
  }

  /**
   * Deep copy.
   *
   * @return A new and independent deep copy.
   */
  public SectionHeader deepCopy() {
    SectionHeader copy = new SectionHeader();
    copyInto(copy);
    return copy;
  }

  protected void copyInto(SectionHeader copy) {
    super.copyInto(copy);
    copy.m_KeepWithNext = m_KeepWithNext;
  }
}
