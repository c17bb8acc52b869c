/*
 * Holds a report map element. Three styleable properties (map file, data key, data column) sit in
 * a numbered property table that continues the one of RawElement. Beside them are plain
 * data-source and data-range strings, a script, a cached image and a load-error flag. Indices
 * below m_IndexOffset go to the superclass, and higher ones are shifted down by the offset and
 * switched on. Getters return the local field or, when it is null, fall back to
 * getDefaultPropertyValue. The static initializer sets the offset and the name and type tables
 * that every index-based method reads.
 */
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

import java.awt.Image;
import java.util.Arrays;
import java.util.Set;

public class MapElement extends RawElement
  implements IBean, PropertyImplementor
{
  protected Script m_Script;
  protected String m_MapFile;
  protected String m_DataKey;
  protected String m_DataColumn;
  protected String m_DataSource;
  protected String m_DataRange;
  /**
   * The image and load-error flag are transient runtime state, kept outside the property table.
   */
  protected transient Image m_Image;
  protected transient boolean m_LoadError;

  /**
   * Hides the inherited Growable and Shrinkable properties for maps, matching their removal in
   * getPropertyNames.
   */
  public static boolean isHidden(String v)
  {
    if (BeanUtil.methodMatches(v, "RawElement.Growable"))
    {
      return true;
    }
    if (BeanUtil.methodMatches(v, "RawElement.Shrinkable"))
    {
      return true;
    }
    return false;
  }

  public String getTagName()
  {
    return "map";
  }

  public void loaded()
  {
    super.loaded();
    if (m_Script != null)
    {
      m_Script.loaded();
    }
  }

  /**
   * Flushes and drops the cached image, then disposes and drops the script, so the element can be
   * reused afterwards with both unset.
   */
  public void dispose()
  {
    if (m_Image != null)
    {
      m_Image.flush();
      m_Image = null;
    }
    if (m_Script != null)
    {
      if (m_Script != null)
      {
        m_Script.dispose();
      }
      m_Script = null;
    }
  }

  /**
   * Only non-null local fields are written, so values resolved from styles are not copied. The
   * superclass attributes follow.
   */
  public void copyAttrs(Element e)
  {
    if (m_MapFile != null)
    {
      e.setAttribute("map", m_MapFile);
    }
    if (m_DataKey != null)
    {
      e.setAttribute("data-key", m_DataKey);
    }
    if (m_DataColumn != null)
    {
      e.setAttribute("data-column", m_DataColumn);
    }
    if (m_DataSource != null)
    {
      e.setAttribute("datasource", m_DataSource);
    }
    if (m_DataRange != null)
    {
      e.setAttribute("datarange", m_DataRange);
    }
    // The Yes or No value records the load error flag.
    e.setAttribute("load-error", m_LoadError ? "Yes" : "No");
    super.copyAttrs(e);
  }

  /**
   * The copied image is the same Image object, not a new one, so flushing it through either
   * element affects both.
   */
  public Object shallowCopy()
    throws InstantiationException, IllegalAccessException
  {
    MapElement rv = (MapElement)super.shallowCopy();
    rv.m_DataSource = m_DataSource;
    rv.m_DataRange = m_DataRange;
    rv.m_Image = m_Image;
    rv.m_LoadError = m_LoadError;
    return rv;
  }

  public Script getScript()
  {
    return m_Script;
  }

  public void setScript(Script v)
  {
    m_Script = v;
  }

  public String getDataSource()
  {
    return m_DataSource;
  }

  public void setDataSource(String v)
  {
    m_DataSource = v;
  }

  public String getDataRange()
  {
    return m_DataRange;
  }

  public void setDataRange(String v)
  {
    m_DataRange = v;
  }

  public Image getImage()
  {
    return m_Image;
  }

  public void setImage(Image v)
  {
    m_Image = v;
  }

  public boolean isLoadError()
  {
    return m_LoadError;
  }

  public void setLoadError(boolean v)
  {
    m_LoadError = v;
  }

  /**
   * Walks every index, inherited ones included, and stores the resolved default into each null
   * local slot, so later reads no longer go through style lookups. A default that is itself null
   * leaves the slot null.
   */
  public void cacheProperties()
  {
    int n = getPropertyCount();
    for (int i = 0; i < n; i++)
    {
      Object v = getLocalPropertyValue(i);
      if (v == null)
      {
        v = getDefaultPropertyValue(i);
        setPropertyValue(i, v);
      }
    }
  }

  /**
   * Returns the explicit value if one is set; otherwise index m_IndexOffset + 0 is resolved
   * through the style chain.
   */
  public String getMapFile()
  {
    Object v = null;
    if (m_MapFile != null)
    {
      return m_MapFile;
    }
    v = getDefaultPropertyValue(m_IndexOffset + 1 - 1);
    return (String)v;
  }

  public void setMapFile(String v)
  {
    m_MapFile = v;
  }

  public String getDataKey()
  {
    Object v = null;
    if (m_DataKey != null)
    {
      return m_DataKey;
    }
    v = getDefaultPropertyValue(m_IndexOffset + 2 - 1);
    return (String)v;
  }

  public void setDataKey(String v)
  {
    m_DataKey = v;
  }

  public String getDataColumn()
  {
    Object v = null;
    if (m_DataColumn != null)
    {
      return m_DataColumn;
    }
    v = getDefaultPropertyValue(m_IndexOffset + 3 - 1);
    return (String)v;
  }

  public void setDataColumn(String v)
  {
    m_DataColumn = v;
  }

  /**
   * Adds the three map names and the inherited ones, then removes the two hidden names even if the
   * superclass added them.
   */
  public void getPropertyNames(Set<Name> v)
  {
    v.addAll(Arrays.asList(m_PropertyNames));
    super.getPropertyNames(v);
    v.remove(Name.apply("RawElement.Growable", ""));
    v.remove(Name.apply("RawElement.Shrinkable", ""));
  }

  /**
   * Counts are absolute. If RawElement has 20 properties, the count is 23 and the map indices are
   * 20, 21 and 22.
   */
  public int getPropertyCount()
  {
    return m_IndexOffset + m_PropertyNameStrings.length;
  }

  public static int getStaticPropertyCount()
  {
    return m_IndexOffset + m_PropertyNameStrings.length;
  }

  /**
   * A name found at position i in this class's table becomes i + offset; for example,
   * "MapElement.DataColumn" becomes offset + 2. Names not found there are looked up by the
   * superclass.
   */
  public int getPropertyIndex(String v)
  {
    int i = BeanUtil.indexOf(v, m_PropertyNameStrings);
    if (i < 0)
    {
      return super.getPropertyIndex(v);
    }
    return i + m_IndexOffset;
  }

  public Property getProperty(Name v)
  {
    int i = BeanUtil.indexOf(v.getName(), m_PropertyNameStrings);
    if (i < 0)
    {
      return super.getProperty(v);
    }
    i += m_IndexOffset;
    return new Property(this, i);
  }

  /**
   * An index at or beyond offset + 3 throws ArrayIndexOutOfBoundsException from the table lookup.
   */
  public Name getPropertyName(int i)
  {
    if (i < m_IndexOffset)
    {
      return super.getPropertyName(i);
    }
    return m_PropertyNames[i - m_IndexOffset];
  }

  public PropertyType getPropertyType(int i)
  {
    if (i < m_IndexOffset)
    {
      return super.getPropertyType(i);
    }
    return m_PropertyTypes[i - m_IndexOffset];
  }

  /**
   * Indices below the offset are set by the superclass. Otherwise the index is made relative, and
   * the cases 0–2 follow the order of m_PropertyNameStrings.
   */
  public void setPropertyValue(int index, Object value)
  {
    if (index < m_IndexOffset)
    {
      super.setPropertyValue(index, value);
      return;
    }
    try
    {
      index -= m_IndexOffset;
      switch (index)
      {
        case 0:
          m_MapFile = ((String)value);
          return;
        case 1:
          m_DataKey = ((String)value);
          return;
        case 2:
          m_DataColumn = ((String)value);
          return;
      }
      // The message reports the relative index, and the catch below wraps this exception again.
      throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
    }
    catch (Exception ex)
    {
      // A failing cast, or the unknown-index exception above, is rewrapped here; a null value
      // is reported without a class.
      throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + ex);
    }
  }

  /**
   * Resolves the name in this class's table and passes the absolute index to the int overload.
   */
  public Object getPropertyValue(Name v)
  {
    int i = BeanUtil.indexOf(v.getName(), m_PropertyNameStrings);
    if (i < 0)
    {
      return super.getPropertyValue(v);
    }
    return getPropertyValue(m_IndexOffset + i);
  }

  /**
   * True only for an explicitly set value; a value that comes from a style does not count.
   */
  public boolean isLocalPropertyValue(int index)
  {
    return getLocalPropertyValue(index) != null;
  }

  protected Object getLocalPropertyValue(int i)
  {
    if (i < m_IndexOffset)
    {
      return super.getLocalPropertyValue(i);
    }
    switch (i - m_IndexOffset)
    {
      case 0:
        return m_MapFile;
      case 1:
        return m_DataKey;
      case 2:
        return m_DataColumn;
    }
    throw new IllegalArgumentException("No such property index " + i + " in " + getClass());
  }

  /**
   * Lookup order is the element's own style, then the parent element for inherited names, then the
   * provider's default style, then DefaultStyle.current(). The first non-null value wins.
   */
  protected Object getDefaultPropertyValue(int i)
  {
    if (i < m_IndexOffset)
    {
      return super.getDefaultPropertyValue(i);
    }
    Object v = null;
    Name k = m_PropertyNames[(i - m_IndexOffset)];
    if (m_Style != null)
    {
      v = m_Style.getValue(k);
    }
    // The parent is consulted only for names that StyleManager marks as inherited.
    if ((v == null) && (StyleManager.isInherited(k)))
    {
      IStyledElement pe = getParentStyledElement();
      if (pe != null)
      {
        v = pe.getPropertyValue(k);
      }
    }
    if (v == null)
    {
      IResourceProvider rp = getResourceProvider();
      if (rp != null)
      {
        IStyle s = rp.getStyle(getDefaultStyle());
        if (s != null)
        {
          v = s.getValue(k);
        }
      }
    }
    if (v == null)
    {
      v = DefaultStyle.current().getValue(k);
    }
    return v;
  }

  /**
   * These arrays are parallel. Their order fixes the relative indices used by the switches here
   * and by MapElementSAXOut.
   */
  private static String[] m_PropertyNameStrings = { "MapElement.MapFile".intern(), "MapElement.DataKey".intern(), "MapElement.DataColumn".intern() };
  private static String[] m_PropertyTypeStrings = { "Wizard", "Wizard", "Wizard" };
  private static int m_IndexOffset;
  private static Name[] m_PropertyNames;
  private static PropertyType[] m_PropertyTypes;

  public static int getIndexOffset()
  {
    return m_IndexOffset;
  }

  /**
   * The new element is a plain MapElement filled by copyInto.
   */
  public MapElement deepCopy()
  {
    MapElement toBean = new MapElement();
    copyInto(toBean);
    return toBean;
  }

  protected void copyInto(MapElement toBean)
  {
    super.copyInto(toBean);
    toBean.m_MapFile = m_MapFile;
    toBean.m_DataKey = m_DataKey;
    toBean.m_DataColumn = m_DataColumn;
    toBean.m_DataSource = m_DataSource;
    toBean.m_DataRange = m_DataRange;
    toBean.m_Image = m_Image;
    toBean.m_LoadError = m_LoadError;
    if (m_Script != null)
    {
      // The script gets its own deep copy, while the image reference is shared.
      toBean.m_Script = m_Script.deepCopy();
    }
  }

  /**
   * The offset equals RawElement's property count, so map indices start right after the inherited
   * ones. Errors here are logged, not rethrown.
   */
  static
  {
    try
    {
      m_IndexOffset = RawElement.getStaticPropertyCount();
      int n = m_PropertyNameStrings.length;
      m_PropertyNames = new Name[n];
      m_PropertyTypes = new PropertyType[n];
      for (int i = 0; i < n; i++)
      {
        m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
        m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
      }
    }
    catch (Throwable ex)
    {
      logError("Error in property initialization", ex);
    }
  }
}
