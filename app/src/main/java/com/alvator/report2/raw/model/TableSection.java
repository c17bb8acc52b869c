/*
 * Describes a table section of the raw report model as a bean whose properties are addressed by
 * integer index. Indices below m_IndexOffset belong to RectHolder and are passed up, and indices
 * from m_IndexOffset on map into this class's own name and type tables. Name lookups try the local
 * name table first and fall back to the parent. The static block sets the offset and builds the
 * tables when the class loads, so every index method depends on it having run. The local tables
 * are empty here, so the property count equals RectHolder's.
 */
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

abstract public class TableSection extends RectHolder implements
    IBean, PropertyImplementor {

  public static boolean isHidden (String name) {
    return false;
  }
  public String getTagName () {
    return ("table-section");
  }

  public void loaded () {
    super.loaded ();
  }

  public void dispose () {
    // Left blank
  }

  public abstract TableSection deepCopy ();

  protected void copyInto (TableSection copy) {
    super.copyInto (copy);
  }

  public void copyAttrs (Element dest) {
    super.copyAttrs (dest);
  }

  public Object shallowCopy ()
    throws InstantiationException, IllegalAccessException {
    TableSection copy =
        null;

    copy = (TableSection) super.shallowCopy ();
    return (copy);
  }

  public boolean isGrowable () {
    return (true);
  }

  public boolean isShrinkable () {
    return (true);
  }

  /**
   * Fills each property that has no local value with its default, walking every global index from
   * zero to getPropertyCount. With the empty local table the loop stays below m_IndexOffset, so
   * every step is handled by RectHolder.
   */
  public void cacheProperties () {
    int count = getPropertyCount ();

    for (int i = 0;
         i < count;
         i++) {

      if (getLocalPropertyValue (i) == null) {
        setPropertyValue (i, getDefaultPropertyValue (i));
      }

    }

  }

  public void getPropertyNames (Set<Name> names) {
    names.addAll (Arrays.asList (m_PropertyNames));
    super.getPropertyNames (names);
  }

  public int getPropertyCount () {
    return (m_IndexOffset + m_PropertyNameStrings.length);
  }

  public static int getStaticPropertyCount () {
    return (m_IndexOffset + m_PropertyNameStrings.length);
  }

  /**
   * Returns the global index: a name at position 0 of the local table would give m_IndexOffset +
   * 0, while names not found locally are resolved by the parent.
   */
  public int getPropertyIndex (String name) {
    int index = BeanUtil.indexOf (name, m_PropertyNameStrings);

    if (index < 0) {
      return (super.getPropertyIndex (name));
    }
    else {
      return (index + m_IndexOffset);
    }
  }

  public Property getProperty (Name name) {
    int index = BeanUtil.indexOf (name.getName (), m_PropertyNameStrings);

    if (index < 0) {
      return (super.getProperty (name));
    }
    else {
      return (new Property (this, index + m_IndexOffset));
    }
  }

  public Name getPropertyName (int index) {
    if (index < m_IndexOffset) {
      return (super.getPropertyName (index));
    }
    else {
      return (m_PropertyNames[index - m_IndexOffset]);
    }
  }

  public PropertyType getPropertyType (int index) {
    if (index < m_IndexOffset) {
      return (super.getPropertyType (index));
    }
    else {
      return (m_PropertyTypes[index - m_IndexOffset]);
    }
  }

  /**
   * Indices below the offset are set by the parent. Any other index is rebased to the local table,
   * and since the switch has no cases it is rejected, with the catch rewrapping the error using
   * the rebased index and the value.
   */
  public void setPropertyValue (int index, Object value) {
    if (index < m_IndexOffset) {
      super.setPropertyValue (index, value);

      return;
    }

    index -= m_IndexOffset;

    try {

      switch (index) {
        default: {
          throw new IllegalArgumentException ("No such property index: " +
                                              index + " in " +
                                              getClass ());
        }
      }

    }
    catch (Exception e) {
      throw new IllegalArgumentException ("Error setting " + index +
                                          " with " +
                                          value + "(" +
                                          value.getClass () + ") : " + e);
    }

  }

  public Object getPropertyValue (Name name) {
    int index = BeanUtil.indexOf (name.getName (), m_PropertyNameStrings);

    if (index < 0) {
      return (super.getPropertyValue (name));
    }
    else {
      return (getPropertyValue (m_IndexOffset + index));
    }
  }

  /**
   * Own properties are never reported as locally set; only the parent's answer counts.
   */
  public boolean isLocalPropertyValue (int index) {
    if (index < m_IndexOffset) {
      return (super.isLocalPropertyValue (index));
    }
    return (false);
  }

  protected Object getLocalPropertyValue (int index) {
    if (index < m_IndexOffset) {
      return (super.getLocalPropertyValue (index));
    }
    else {

      switch (index - m_IndexOffset) {
        default: {
          throw new IllegalArgumentException ("No such property index " + index +
                                              " in " + getClass ());
        }
      }

    }

  }

  protected Object getDefaultPropertyValue (int index) {
    if (index < m_IndexOffset) {
      return (super.getDefaultPropertyValue (index));
    }
    else {
      return (null);
    }

  }

  /**
   * Declared before the static block because it reads them, and Java runs static initializers in
   * text order.
   */
  private static String[]
      m_PropertyNameStrings = { };

  private static String[]
      m_PropertyTypeStrings = { };

  private static int
      m_IndexOffset;

  private static Name[]
      m_PropertyNames;

  private static PropertyType[]
      m_PropertyTypes;

  static {

    // The offset is taken from RectHolder's static count so local indices start right after the
    // parent's. Errors are logged rather than thrown, letting the class load with whatever tables
    // were built.
    try {
      m_IndexOffset = RectHolder.getStaticPropertyCount ();

      int count = m_PropertyNameStrings.length;
      m_PropertyNames = new Name[count];
      m_PropertyTypes = new PropertyType[count];

      for (int i = 0;
           i < count;
           i++) {
        m_PropertyNames[i] = BeanUtil.getName (m_PropertyNameStrings[i]);
        m_PropertyTypes[i] = BeanUtil.getType (m_PropertyTypeStrings[i]);
      }

    }
    catch (Throwable t) {
      logError ("Error in property initialization", t);
    }

  }

  /**
   * First global index of this class's own properties.
   */
  public static int getIndexOffset () {
    return (m_IndexOffset);
  }

}
