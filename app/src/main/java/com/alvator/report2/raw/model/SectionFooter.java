package com.alvator.report2.raw.model;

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
 * Section footer class.
 */
public class SectionFooter extends Chunk implements IBean, PropertyImplementor {

  // Default main property set

  protected boolean m_TableOfContents;

  /**
   * Reports the inherited "RawModelElement.Fill" property as hidden, matching its removal from the
   * property name set in getPropertyNames.
   */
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
    return "section-footer";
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
    // Always written, as "Yes" or "No", because the flag is a primitive and has no unset state to
    // skip.
    elem.setAttribute("table-of-contents", m_TableOfContents ? "Yes" : "No");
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
    // The superclass copy carries inherited fields only; this class's own flag must be set on the
    // result here.
    SectionFooter copy = (SectionFooter)super.shallowCopy();
    copy.m_TableOfContents = m_TableOfContents;
    return copy;
  }

  /**
   * Get the "isTableOfContents" attribute.
   *
   * @return the "isTableOfContents" attribute.
   */
  public boolean isTableOfContents() {
    return m_TableOfContents;
  }

  /**
   * Set the "isTableOfContents" attribute.
   */
  public void setTableOfContents(boolean set) {
    m_TableOfContents = set;
  }

  @Override
  public void cacheProperties() {
    // Seeds every index, inherited ones too, with its default when no local value is held. Here
    // this class adds no indexes of its own, so only the inherited range is visited.
    int count = getPropertyCount();
    for (int i = 0; i < count; ++i) {
      if (getLocalPropertyValue(i) == null) setPropertyValue(i, getDefaultPropertyValue(i));
    }
  }

  /**
   * Get a set of our property names.
   *
   * @param set the Set to add to.
   */
  public void getPropertyNames(Set<Name> set) {
    // This class contributes no names, so the set comes from the superclass, less the hidden Fill
    // property.
    set.addAll(Arrays.asList(m_PropertyNames));
    super.getPropertyNames(set);
    set.remove(Name.apply("RawModelElement.Fill",""));
  }

  /**
   * Get the total count of properties (inherited plus our own).
   *
   * @return the total the total count of properties.
   */
  public int getPropertyCount() {
    // Own indexes sit after all inherited ones; with an empty local table the count equals the
    // offset.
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
      // A name not found locally is looked up in the superclass, whose index already counts from
      // zero.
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
    // Indexes below the offset belong to the superclass; above it they are shifted into this
    // class's own tables.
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
      // No own properties exist, so any index at or above the offset lands on the default branch
      // and throws.
      switch (index-m_IndexOffset) {
        default: throw new IllegalArgumentException(
            "No such property index: "+(index-m_IndexOffset)+" in "+
                this.getClass());
      }
    } catch (Exception ex) {
      // Wraps any failure with the local index and value for context; a null value is
      // reported without a class.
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
    // Inherited indexes are answered by the superclass; this class holds no local property
    // overrides of its own.
    if (index < m_IndexOffset) return super.isLocalPropertyValue(index);
    return false;
  }

  /**
   * Get the local override version of an indexed property value.
   *
   * @param index  the property index.
   * @return the property value.
   */
  protected Object getLocalPropertyValue(int index) {
    // The switch has no cases, so an own index always throws instead of returning null.
    if (index < m_IndexOffset) return super.getLocalPropertyValue(index);
    switch (index-m_IndexOffset) {
      default: throw new IllegalArgumentException(
          "No such property index "+(index-m_IndexOffset)+" in "+this.getClass());
    }
  }

  protected Object getDefaultPropertyValue(int index) {
    if (index < m_IndexOffset) return super.getDefaultPropertyValue(index);
    // No own defaults exist, so own indexes yield null.
    return null;
  }

  // Internal type information for the property set.

  private static String[] m_PropertyNameStrings =
  new String[]{
  };

  private static String[] m_PropertyTypeStrings =
  new String[]{
  };
  // initializers for our item data structures

  private static int m_IndexOffset;
  private static Name[]   m_PropertyNames = null;
  private static PropertyType[] m_PropertyTypes = null;

  static {
    try {
      // The offset must come from Chunk's full count so that own indexes follow the inherited ones
      // without overlap.
      m_IndexOffset = Chunk.getStaticPropertyCount();
      int count = m_PropertyNameStrings.length;

      m_PropertyNames   = new Name[count];
      m_PropertyTypes   = new PropertyType[count];

      for (int i = 0; i < count; ++i) {
        m_PropertyNames[i]   = BeanUtil.getName(m_PropertyNameStrings[i]);
        // Name and type tables are parallel and must keep the same length and order.
        m_PropertyTypes[i]   = BeanUtil.getType(m_PropertyTypeStrings[i]);
      }
    } catch (Throwable t) {
      // Failures are logged rather than thrown so that class loading still completes, leaving the
      // tables possibly unset.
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
  public SectionFooter deepCopy() {
    SectionFooter copy = new SectionFooter();
    // The copy starts from a fresh instance, and copyInto fills inherited fields before this
    // class's own.
    copyInto(copy);
    return copy;
  }

  protected void copyInto(SectionFooter copy) {
    super.copyInto(copy);
    copy.m_TableOfContents = m_TableOfContents;
  }
}
