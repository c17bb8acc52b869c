/*
 * Holds ten optional meter settings and exposes them in two ways: typed getters and setters, and a
 * generic index-based property interface built on the parallel name and type arrays. Each typed
 * getter and getPropertyValue(int) read the nullable field and fall back to
 * getDefaultPropertyValue when it is null. An index is a position in m_PropertyNameStrings plus
 * m_IndexOffset, and the switches in setPropertyValue and getLocalPropertyValue map positions to
 * fields in that same order. copyAttrs writes the set fields out as element attributes, deepCopy
 * and copyInto duplicate all ten fields, and the static block resolves the name and type strings
 * once when the class loads.
 */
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
 * Ten meter settings, each stored as a nullable field, where null means "not set locally; use the
 * default".
 */
public class MeterCallbackParameterHolder
  implements IBean, PropertyImplementor
{
  /**
   * Static initializers run in textual order, so this logger exists before the static block
   * further down calls logError.
   */
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(MeterCallbackParameterHolder.class);

  protected static void logError(String message)
  {
    m_Log.error(message);
  }

  protected static void logError(String message, Throwable t)
  {
    m_Log.error(message, t);
  }

  protected static void logInfo(String message)
  {
    m_Log.info(message);
  }

  /**
   * Returns false for every name, so no property is reported as hidden.
   */
  public static boolean isHidden(String name)
  {
    return false;
  }

  /**
   * Set by loaded; no method in this class reads it.
   */
  protected boolean m_IsLoaded;
  protected Integer m_Minimum;
  protected Integer m_Maximum;
  protected String m_Units;
  protected Integer m_Angle;
  protected String m_DisplayStyle;
  protected Integer m_Padding;
  protected String m_Legend;
  protected String m_ValueColor;
  protected String m_Title;
  protected String m_SubTitle;

  public String getTagName()
  {
    return "meter-callback-parameter-holder";
  }

  public void loaded()
  {
    m_IsLoaded = true;
  }

  public void dispose()
  {
  }

  /**
   * Writes only locally set fields, so an unset property adds no attribute and its default is not
   * written out. Attribute names are hyphenated lower case and differ from the property names.
   * Integers go through toString, so an angle of 270 becomes "270".
   */
  public void copyAttrs(Element e)
  {
    if (m_Minimum != null)
      e.setAttribute("minimum", m_Minimum.toString());
    if (m_Maximum != null)
      e.setAttribute("maximum", m_Maximum.toString());
    if (m_Units != null)
      e.setAttribute("units", m_Units);
    if (m_Angle != null)
      e.setAttribute("angle", m_Angle.toString());
    if (m_DisplayStyle != null)
      e.setAttribute("display-style", m_DisplayStyle);
    if (m_Padding != null)
      e.setAttribute("padding", m_Padding.toString());
    if (m_Legend != null)
      e.setAttribute("legend", m_Legend);
    if (m_ValueColor != null)
      e.setAttribute("value-color", m_ValueColor);
    if (m_Title != null)
      e.setAttribute("title", m_Title);
    if (m_SubTitle != null)
      e.setAttribute("subtitle", m_SubTitle);
  }

  public Object shallowCopy()
    throws InstantiationException, IllegalAccessException
  {
     // A shallow copy is a fresh instance of the runtime class with no field values copied.
     return (MeterCallbackParameterHolder)getClass().newInstance();
  }

  /**
   * Fills every unset property with its default so later reads no longer depend on the defaults.
   */
  public void cacheProperties()
  {
    // With the offset at 0 the loop visits indices 0..9. Because getDefaultPropertyValue returns
    // null in this class, each unset field is set back to null here; only an override of that
    // protected method changes the result.
    for (int i = 0; i < getPropertyCount(); i++)
      if (getLocalPropertyValue(i) == null)
        setPropertyValue(i, getDefaultPropertyValue(i));
  }

  public int  getMinimum()
  {
    Integer v = m_Minimum;
    // With a null field the default is used; getDefaultPropertyValue here returns null, so
    // unboxing an unset int property throws NullPointerException.
    if (v == null)
      v = (Integer)getDefaultPropertyValue(0 + m_IndexOffset + 1 - 1);
    return (int)v;
  }
  public void setMinimum(int p)
  {
    m_Minimum = p;
  }
  /**
   * Both overloads write the same field, but only this Integer overload can pass null, which
   * clears the local value so the getter falls back to the default.
   */
  public void setMinimum(Integer p)
  {
    m_Minimum = p;
  }

  
  public int  getMaximum()
  {
    Integer v = m_Maximum;
    // The index is the property's 1-based position minus one, plus the offset: here 0 + 0 + 2 - 1
    // = 1, the Maximum slot, matching case 1 in both switches.
    if (v == null)
      v = (Integer)getDefaultPropertyValue(0 + m_IndexOffset + 2 - 1);
    return (int)v;
  }
  public void setMaximum(int p)
  {
    m_Maximum = p;
  }
  public void setMaximum(Integer p)
  {
    m_Maximum = p;
  }

  
  /**
   * Returns the local string or, when it is unset, the default, which is null in this class.
   */
  public String  getUnits()
  {
    if (m_Units != null)
      return m_Units;
    return (String)getDefaultPropertyValue(0 + m_IndexOffset + 3 - 1);
  }
  public void setUnits(String p)
  {
    m_Units = p;
  }

  
  public int  getAngle()
  {
    Integer v = m_Angle;
    if (v == null)
      v = (Integer)getDefaultPropertyValue(0 + m_IndexOffset + 4 - 1);
    return (int)v;
  }
  public void setAngle(int p)
  {
    m_Angle = p;
  }
  public void setAngle(Integer p)
  {
    m_Angle = p;
  }

  
  public String  getDisplayStyle()
  {
    if (m_DisplayStyle != null)
      return m_DisplayStyle;
    return (String)getDefaultPropertyValue(0 + m_IndexOffset + 5 - 1);
  }
  public void setDisplayStyle(String p)
  {
    m_DisplayStyle = p;
  }

  
  /**
   * Stored and returned as a plain Integer, although its entry in m_PropertyTypeStrings is "Twip";
   * index 0 + 0 + 6 - 1 = 5.
   */
  public int  getPadding()
  {
    Integer v = m_Padding;
    if (v == null)
      v = (Integer)getDefaultPropertyValue(0 + m_IndexOffset + 6 - 1);
    return (int)v;
  }
  public void setPadding(int p)
  {
    m_Padding = p;
  }
  public void setPadding(Integer p)
  {
    m_Padding = p;
  }

  
  public String  getLegend()
  {
    if (m_Legend != null)
      return m_Legend;
    return (String)getDefaultPropertyValue(0 + m_IndexOffset + 7 - 1);
  }
  public void setLegend(String p)
  {
    m_Legend = p;
  }

  
  public String  getValueColor()
  {
    if (m_ValueColor != null)
      return m_ValueColor;
    return (String)getDefaultPropertyValue(0 + m_IndexOffset + 8 - 1);
  }
  public void setValueColor(String p)
  {
    m_ValueColor = p;
  }

  
  public String  getTitle()
  {
    if (m_Title != null)
      return m_Title;
    return (String)getDefaultPropertyValue(0 + m_IndexOffset + 9 - 1);
  }
  public void setTitle(String p)
  {
    m_Title = p;
  }

  
  public String  getSubTitle()
  {
    if (m_SubTitle != null)
      return m_SubTitle;
    return (String)getDefaultPropertyValue(0 + m_IndexOffset + 10 - 1);
  }
  public void setSubTitle(String p)
  {
    m_SubTitle = p;
  }

  /**
   * Adds to the caller's set rather than replacing it; names already present stay single by set
   * semantics.
   */
  public void getPropertyNames(Set<Name> set)
  {
    set.addAll(Arrays.asList(m_PropertyNames));
  }

  public int getPropertyCount()
  {
    // Global indices run from m_IndexOffset to m_IndexOffset + 9; with the offset at 0, valid
    // indices are 0..9.
    return m_IndexOffset + m_PropertyNameStrings.length;
  }

  /**
   * Gives the same count as getPropertyCount without needing an instance.
   */
  public static int getStaticPropertyCount()
  {
    return m_IndexOffset + m_PropertyNameStrings.length;
  }

  public int getPropertyIndex(String name)
  {
    int index = BeanUtil.indexOf(name, m_PropertyNameStrings);
    // An unknown name throws here, whereas getPropertyValue(Name) returns null for it.
    if (index < 0)
      throw new IllegalArgumentException("Name: " + name + " not found in " + getClass().getName());
    // The name is looked up as the full qualified string, such as
    // "MeterCallbackParameterHolder.Minimum", not the bare field name.
    return index + m_IndexOffset;
  }

  /**
   * Looks the property up by the Name's string form and returns a new Property bound to this
   * instance and the global index on every call.
   */
  public Property getProperty(Name name)
  {
    String sName = name.getName();
    int index = BeanUtil.indexOf(sName, m_PropertyNameStrings);
    if (index < 0)
      throw new IllegalArgumentException("Name: " + name.getName() + " not found in " + getClass().getName());
    index += m_IndexOffset;
    return new Property(this, index);
  }

  /**
   * Subtracts the offset and indexes the array directly, so an index outside 0..9 (offset 0)
   * throws ArrayIndexOutOfBoundsException.
   */
  public Name getPropertyName(int index)
  {
    return m_PropertyNames[index - m_IndexOffset];
  }

  public PropertyType getPropertyType(int index)
  {
    return m_PropertyTypes[index - m_IndexOffset];
  }

  /**
   * Null passes every cast and clears the field, after which the matching getter falls back to the
   * default.
   */
  public void setPropertyValue(int index, Object o)
  {
    try
    {

      // The offset is removed before the switch, so case numbers are positions in
      // m_PropertyNameStrings.
      index -= m_IndexOffset;
      switch (index)
      {
        case 0:
          // A value of the wrong type fails its cast here and is rethrown below as
          // IllegalArgumentException.
          m_Minimum = (Integer)o;
          break;
        
        case 1:
          m_Maximum = (Integer)o;
          break;
        
        case 2:
          m_Units = (String)o;
          break;
        
        case 3:
          m_Angle = (Integer)o;
          break;
        
        case 4:
          m_DisplayStyle = (String)o;
          break;
        
        case 5:
          m_Padding = (Integer)o;
          break;
        
        case 6:
          m_Legend = (String)o;
          break;
        
        case 7:
          m_ValueColor = (String)o;
          break;
        
        case 8:
          m_Title = (String)o;
          break;
        
        case 9:
          m_SubTitle = (String)o;
          break;
        
        default:
          // This throw is caught by the handler below and wrapped again, so callers see a message
          // that starts with "Error setting".
          throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
      }

    }
    catch (Exception e)
    {
      // By this point the offset has been removed, so the message shows the local position. For
      // example, setting index 3 with the String "90" fails the Integer cast and reports "Error
      // setting 3 with 90(class java.lang.String)".
      throw new IllegalArgumentException("Error setting " + index + " with " + o + "(" + (o == null ? null : o.getClass()) + ") : " + e);
    }
  }

  /**
   * Returns null for an unknown name instead of throwing, then delegates to the index form so that
   * the default fallback still applies.
   */
  public Object getPropertyValue(Name name)
  {
    String sName = name.getName();
    int index = BeanUtil.indexOf(sName, m_PropertyNameStrings);
    if (index < 0)
      return null;
    index += m_IndexOffset;
    return getPropertyValue(index);
  }

  /**
   * Reads the local value first and the default second; for an unset property this class yields
   * null.
   */
  public Object getPropertyValue(int index)
  {
    Object v = getLocalPropertyValue(index);
    if (v == null)
      v = getDefaultPropertyValue(index);
    return v;
  }

  public boolean isLocalPropertyValue(int index)
  {
    return false;
  }

  /**
   * Reports every index as editable and does no range check.
   */
  public boolean isPropertyEditable(int index)
  {
    return true;
  }

  protected Object getLocalPropertyValue(int index)
  {
    switch(index - m_IndexOffset)
    {
      case 0:
        return m_Minimum;
      case 1:
        return m_Maximum;
      case 2:
        return m_Units;
      case 3:
        return m_Angle;
      case 4:
        return m_DisplayStyle;
      case 5:
        return m_Padding;
      case 6:
        return m_Legend;
      case 7:
        return m_ValueColor;
      case 8:
        return m_Title;
      case 9:
        return m_SubTitle;
    }
    // Indices outside the ten properties reach this throw because no case returns.
    throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
  }


  /**
   * Returns null for every index; every default lookup made by the getters, getPropertyValue and
   * cacheProperties ends here.
   */
  protected Object getDefaultPropertyValue(int index)
  {
     return null;
  }

  /**
   * Order is significant: it must match the switch cases, the typed getters' index arithmetic and
   * m_PropertyTypeStrings one to one.
   */
  private static String[] m_PropertyNameStrings =
  {
     "MeterCallbackParameterHolder.Minimum".intern(),
     "MeterCallbackParameterHolder.Maximum".intern(),
     "MeterCallbackParameterHolder.Units".intern(),
     "MeterCallbackParameterHolder.Angle".intern(),
     "MeterCallbackParameterHolder.DisplayStyle".intern(),
     "MeterCallbackParameterHolder.Padding".intern(),
     "MeterCallbackParameterHolder.Legend".intern(),
     "MeterCallbackParameterHolder.ValueColor".intern(),
     "MeterCallbackParameterHolder.Title".intern(),
     "MeterCallbackParameterHolder.SubTitle".intern()
   };

  /**
   * Kept parallel to m_PropertyNameStrings; entry i is the type of property i.
   */
  private static String[] m_PropertyTypeStrings =
  {
     "Integer",
     "Integer",
     "String",
     "Integer",
     "Choice.MeterDisplayStyle",
     "Twip",
     "String",
     "Colour",
     "String",
     "String"
   };

  /**
   * Never assigned, so it stays 0 and global and local indices coincide.
   */
  private static int m_IndexOffset;
  /**
   * Filled by the static block in the same order as m_PropertyNameStrings, as is m_PropertyTypes
   * below.
   */
  private static Name[] m_PropertyNames;
  private static PropertyType[] m_PropertyTypes;

  /**
   * A failure while resolving names or types is only logged, which can leave null entries in the
   * name and type arrays.
   */
  static
  {
    try
    {
      int len = m_PropertyNameStrings.length;
      m_PropertyNames = new Name[len];
      m_PropertyTypes = new PropertyType[len];
      for (int i = 0; i < len; i++)
      {
        // Entry i of both arrays comes from entry i of both string arrays, so getPropertyName(i)
        // and getPropertyType(i) describe the same property.
        m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
        m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
      }
    }
    catch (Throwable t)
    {
      logError("Error in property initialization", t);
    }
  }

  public static int getIndexOffset()
  {
    return m_IndexOffset;
  }
  
  /**
   * Field values are immutable Integer and String, so sharing references gives an independent
   * copy.
   */
  public MeterCallbackParameterHolder deepCopy()
  {
    // Builds this concrete class directly, unlike shallowCopy, so a subclass instance is copied
    // into a plain MeterCallbackParameterHolder unless the subclass overrides deepCopy.
    MeterCallbackParameterHolder y = new MeterCallbackParameterHolder();
    
    copyInto(y);
    
    return y;
  }

  protected void copyInto(MeterCallbackParameterHolder y)

  {

    // m_IsLoaded is not copied, so the copy starts as not loaded until loaded is called on it.
    y.m_Minimum = this.m_Minimum;

    y.m_Maximum = this.m_Maximum;

    y.m_Units = this.m_Units;

    y.m_Angle = this.m_Angle;

    y.m_DisplayStyle = this.m_DisplayStyle;

    y.m_Padding = this.m_Padding;

    y.m_Legend = this.m_Legend;

    y.m_ValueColor = this.m_ValueColor;

    y.m_Title = this.m_Title;

    y.m_SubTitle = this.m_SubTitle;
    
  }

  
}
