/*
 * Describes a detail element that adds one keep-with-next property to the properties of
 * TOCElementHolder. Properties are addressed by index: indices below an offset taken from the
 * parent class at load time go to the parent, and the offset itself addresses keep-with-next. A
 * property with no local value is resolved by getDefaultPropertyValue, which tries the element's
 * own style, then an inheriting parent element, then the resource provider's default style, and
 * finally the current global default style. cacheProperties stores these resolved values locally.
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

import java.util.Arrays;
import java.util.Set;

public class Detail extends TOCElementHolder implements IBean,PropertyImplementor {
  /**
   * Hides the fill property, which matches the name that getPropertyNames drops.
   */
  public static boolean isHidden(String propertyName) {
    if (BeanUtil.methodMatches(propertyName, "RawModelElement.Fill")) return true;
    return false;
  }
  public String getTagName() {
    return "detail";
  }
  public void loaded() {
    super.loaded();
  }
  public void dispose() {
  }
  public void copyAttrs(Element xe) {
    // Written only when a local value exists, so a keep-with-next value that comes from a style is
    // not copied to the element.
    if (m_KeepWithNext != null) {
      xe.setAttribute("keep-with-next", m_KeepWithNext.booleanValue() ? "Yes" : "No");
    }
    super.copyAttrs(xe);
  }
  public Object shallowCopy() throws InstantiationException, IllegalAccessException {
    return (Detail)super.shallowCopy();
  }
  /**
   * For every index, including the parent's, a missing local value is replaced by the resolved
   * default; if resolution also yields null, the property stays unset.
   */
  public void cacheProperties() {
    int count = getPropertyCount();
    for (int i=0; i <count; i++) {
      Object prop = getLocalPropertyValue(i);
      if (prop == null) {
        prop = getDefaultPropertyValue(i);
        setPropertyValue(i, prop);
      }
    }
  }

  
  protected Boolean m_KeepWithNext;
  public boolean isKeepWithNext() {
    boolean keepWithNext;
    if (m_KeepWithNext != null) {
      keepWithNext = m_KeepWithNext.booleanValue();
    } else {
      // With no local value, the keep-with-next default is resolved through the style chain at
      // index m_IndexOffset.
      keepWithNext = ((Boolean)getDefaultPropertyValue(m_IndexOffset+1-1)).booleanValue();
    }
    return keepWithNext;
  }
  public void setKeepWithNext(boolean value) {
    m_KeepWithNext = Boolean.valueOf(value);
  }
  public void setKeepWithNext(Boolean value) {
    m_KeepWithNext = value;
  }


  public void getPropertyNames(Set<Name> names) {
    names.addAll(Arrays.asList(m_PropertyNames));
    super.getPropertyNames(names);
    // The fill name can arrive through the parent's list and is removed after the merge, so a
    // detail never lists it.
    names.remove(Name.apply("RawModelElement.Fill", ""));
  }
  /**
   * Example: if the parent reports 5 properties, the offset is 5, keep-with-next has index 5 and
   * the count is 6.
   */
  public int getPropertyCount() {
    return m_IndexOffset + m_PropertyNameStrings.length;
  }
  public static int getStaticPropertyCount() {
    return m_IndexOffset + m_PropertyNameStrings.length;
  }
  public int getPropertyIndex(String string) {
    int index = BeanUtil.indexOf(string, m_PropertyNameStrings);
    if (index < 0) {
      return super.getPropertyIndex(string);
    }
    index = index + m_IndexOffset;
    return index;
  }
  public Property getProperty(Name name) {
    int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
    if (index < 0) {
      return super.getProperty(name);
    }
    index = index + m_IndexOffset;
    return new Property(this, index);
  }
  public Name getPropertyName(int index) {
    if (index < m_IndexOffset) {
      return super.getPropertyName(index);
    }
    return m_PropertyNames[index-m_IndexOffset];
  }
  public PropertyType getPropertyType(int index) {
    if (index < m_IndexOffset) {
      return super.getPropertyType(index);
    }
    return m_PropertyTypes[index-m_IndexOffset];
  }
  public void setPropertyValue(int index, Object value) {
    if (index < m_IndexOffset) {
      super.setPropertyValue(index, value);
      return;
    }
    try {
      index = index-m_IndexOffset;
      // Only relative index 0 exists here; the value must be a Boolean or null, otherwise the cast
      // fails and the error is rethrown with the index and the value.
      switch (index) {
      case 0:
        m_KeepWithNext = (Boolean)value;
        break;
      default:
        throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
      }
    } catch (Exception ex) {
      // Also wraps the bad-index exception; a null value is reported without a class.
      throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + ex);
    }
  }
  public Object getPropertyValue(Name name) {
    int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
    if (index < 0) {
      return super.getPropertyValue(name);
    }
    return getPropertyValue(m_IndexOffset + index);
  }
  public boolean isLocalPropertyValue(int index) {
    return getLocalPropertyValue(index) != null;
  }
  protected Object getLocalPropertyValue(int index) {
    if (index < m_IndexOffset) {
      return super.getLocalPropertyValue(index);
    }
    switch (index-m_IndexOffset) {
    case 0:
      return m_KeepWithNext;
    default:
      break;
    }
    // Reached for any relative index other than 0, because no other case returns.
    throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
  }
  protected Object getDefaultPropertyValue(int index) {
    Object defaultValue;
    if (index < m_IndexOffset) {
      return super.getDefaultPropertyValue(index);
    } else {
      defaultValue = null;
    }
    Name propName = m_PropertyNames[index-m_IndexOffset];
    if (m_Style != null) {
      defaultValue = m_Style.getValue(propName);
    }
    // The parent element is consulted only for property names that StyleManager marks as
    // inherited.
    if (defaultValue == null && StyleManager.isInherited(propName)) {
      IStyledElement parent = getParentStyledElement();
      if (parent != null) {
        defaultValue = parent.getPropertyValue(propName);
      }
    }
    if (defaultValue == null) {
      IResourceProvider resProvider = getResourceProvider();
      if (resProvider != null) {
        IStyle defaultStyle = resProvider.getStyle(getDefaultStyle());
        if (defaultStyle != null) {
          defaultValue = defaultStyle.getValue(propName);
        }
      }
    }
    if (defaultValue == null) {
      // This is the last resort, and its value may still be null, which is returned as is.
      IStyle defaultStyle = DefaultStyle.current();
      defaultValue = defaultStyle.getValue(propName);
    }
    return defaultValue;
  }


  private static String [] m_PropertyNameStrings = {"Common.KeepWithNext".intern()};
  private static String [] m_PropertyTypeStrings = {"Boolean"};
  /**
   * Set once from the parent's static property count; every index below it belongs to the parent.
   */
  private static int m_IndexOffset;
  private static Name [] m_PropertyNames;
  private static PropertyType [] m_PropertyTypes;
  static {
    try {
      m_IndexOffset = TOCElementHolder.getStaticPropertyCount();
      int propCount = m_PropertyNameStrings.length;
      m_PropertyNames = new Name[propCount];
      m_PropertyTypes = new PropertyType[propCount];
      for (int i = 0; i < propCount; i++) {
        m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
        m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
      }
    } catch (Throwable t) {
      // A failure is only logged, so the name and type arrays may stay unset.
      logError("Error in property initialization", t);
    }
  }
  public static int getIndexOffset() {return m_IndexOffset;}
  public Detail deepCopy() {
    Detail bean = new Detail();
    copyInto(bean);
    return bean;
  }
  /**
   * Copies the parent's state first and then the local keep-with-next value, which stays null when
   * unset, so the copy still resolves its default.
   */
  protected void copyInto(Detail bean) {
    super.copyInto(bean);
    bean.m_KeepWithNext = m_KeepWithNext;
  }
}
