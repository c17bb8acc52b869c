/*
 * Models an "rtf" report element that adds three properties after those inherited from RawElement:
 * show-as-image, image resolution and a control source. Every property has a global index. Indexes
 * below m_IndexOffset go to the superclass, and the three local ones map onto fields. A null field
 * means the value is not set locally, so getters fall back to a default resolved through a chain
 * of styles. The static initializer fills m_IndexOffset and the name and type tables that all
 * index lookups depend on. Changing the control source clears the cached render.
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

public class RTF extends RawElement implements IBean, PropertyImplementor, IControlSourceHolder {

  /**
   * Reports no property as hidden, whatever name is passed.
   */
  public static boolean isHidden(String property) {
  	return false;
  }

  public String getTagName() {
  	return "rtf";  
  }

  /**
   * The superclass finishes loading first, then the local control source, if one is set, is
   * notified.
   */
  public void loaded() {
  	super.loaded();
	if (m_ControlSource!=null) 
		m_ControlSource.loaded();
  }

  /**
   * After the reference is dropped, getControlSource falls back to the default value again.
   */
  public void dispose() {
  	if (m_ControlSource != null) {
  		if (m_ControlSource!=null)
  			m_ControlSource.dispose();
  		m_ControlSource = null;
  	}
  }

  /**
   * Writes only locally set values, with Yes/No for the boolean, so defaults are not written out;
   * the superclass attributes follow.
   */
  public void copyAttrs(Element element) {
  	if (m_ShowAsImage != null)
  		element.setAttribute("show-as-image", m_ShowAsImage.booleanValue() ? "Yes" : "No");
  	if (m_ImageResolution != null)
  		element.setAttribute("image-resolution", m_ImageResolution.toString());
	
	super.copyAttrs(element);
  }

  /**
   * Carries the cached render and the two scalar overrides onto the superclass copy; the control
   * source field is not assigned here.
   */
  public Object shallowCopy() throws InstantiationException,IllegalAccessException {
    RTF copy = (RTF)super.shallowCopy();
    copy.m_CachedRender = m_CachedRender;
    copy.m_ShowAsImage = m_ShowAsImage;
    copy.m_ImageResolution = m_ImageResolution;
    return copy;
  }

  /**
   * Transient, so it is not serialized; it holds whatever render result a caller stores and is
   * cleared whenever the control source changes.
   */
  protected transient Object m_CachedRender;

  public Object getCachedRender() {
  	return m_CachedRender;
  }

  public void setCachedRender(Object cached) {
  	m_CachedRender = cached;
  }

  /**
   * Pins every property with no local value to its current default, so later lookups stop
   * following style or parent changes; e.g. a null ImageResolution whose style chain yields 96 is
   * stored as 96.
   */
  public void cacheProperties() {
  	int count = getPropertyCount();
  	for (int i=0; i<count; ++i) {
  		if (getLocalPropertyValue(i)==null) {
  			setPropertyValue(i, getDefaultPropertyValue(i));
  		}
  	}
  }

  // ------------------------------------------------------------------------
  //                             Property
  // ------------------------------------------------------------------------

  protected ControlSource m_ControlSource;

  public ControlSource getControlSource() {
  	if (m_ControlSource!=null) {
  		return m_ControlSource;
  	} else {
  		// (m_IndexOffset + 3) - 1 is local slot 2, the same slot setPropertyValue maps to
  		// m_ControlSource.
  		return (ControlSource) getDefaultPropertyValue((m_IndexOffset + 3) - 1);
  	}
  }

  public void setControlSource(ControlSource toRepeat) {
    m_ControlSource = toRepeat;
    m_CachedRender = null;
  }

  protected Boolean m_ShowAsImage;

  public boolean isShowAsImage() {
  	Boolean showAsImage = m_ShowAsImage;
  	if(showAsImage == null) 
  		showAsImage = (Boolean)getDefaultPropertyValue((m_IndexOffset + 1) - 1);
  	return showAsImage.booleanValue();
  }

  /**
   * The boxed value always counts as locally set after this call.
   */
  public void setShowAsImage(boolean showAsImage) {
  	m_ShowAsImage = showAsImage;
  }

  /**
   * Passing null clears the local value so the style default applies again.
   */
  public void setShowAsImage(Boolean showAsImage) {
  	m_ShowAsImage = showAsImage;
  }

  protected Integer m_ImageResolution;

  public int getImageResolution() {
  	Integer resolution = m_ImageResolution;
  	if(resolution == null) 
  		resolution = (Integer)getDefaultPropertyValue((m_IndexOffset + 2) - 1);
  	return resolution.intValue();
  }

  /**
   * Negative values are clamped, e.g. -5 is stored as 0.
   */
  public void setImageResolution(int resolution) {
  	if (resolution<0) resolution = 0;
  	m_ImageResolution = resolution;
  }

  /**
   * Null is stored as is, clearing the override; only non-null negatives become 0.
   */
  public void setImageResolution(Integer resolution) {
  	if (resolution!=null && resolution.intValue()<0) resolution = 0;
  	m_ImageResolution = resolution;
  }


	// --------------------------------------------------------------------------------
	//                       PropertyImplementor Related Methods
	// --------------------------------------------------------------------------------

  public void getPropertyNames(Set<Name> set) {
    // Local names are added first, then the inherited ones.
    set.addAll(Arrays.asList(m_PropertyNames));
    super.getPropertyNames(set);
  }

  /**
   * With 10 inherited properties, the local indexes are 10, 11 and 12, and the count is 13.
   */
  public int getPropertyCount() {
    return m_IndexOffset + m_PropertyNameStrings.length;
  }

  public static int getStaticPropertyCount() {
    return m_IndexOffset + m_PropertyNameStrings.length;
  }

  /**
   * A match at local position i yields global index i + m_IndexOffset; anything else is resolved
   * by the superclass.
   */
  public int getPropertyIndex(String name) {
    int index = BeanUtil.indexOf(name, m_PropertyNameStrings);
    if (index < 0) return super.getPropertyIndex(name);
    return index + m_IndexOffset;
  }

  public Property getProperty(Name name) {
    int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
    if (index < 0) return super.getProperty(name);

    index += m_IndexOffset;
    // A new Property bound to this element and the global index is built on each call.
    return new Property(this, index);
  }

  /**
   * An index past the local range throws ArrayIndexOutOfBoundsException from the array access.
   */
  public Name getPropertyName(int idx) {
    if (idx < m_IndexOffset) return super.getPropertyName(idx);
    return m_PropertyNames[idx - m_IndexOffset];
  }

  public PropertyType getPropertyType(int idx) {
    if (idx < m_IndexOffset) return super.getPropertyType(idx);
    return m_PropertyTypes[idx - m_IndexOffset];
  }

  public void setPropertyValue(int idx, Object value) {
    if (idx < m_IndexOffset) {
			super.setPropertyValue(idx,value); 
	} else {
      try {
        idx -= m_IndexOffset;
        // From here idx counts from 0 within the local properties.
        switch (idx) {
          case 0:
           m_ShowAsImage = (Boolean)value;
          break;
          case 1:
           // Goes through the Integer setter so negatives are clamped and null clears the value.
           setImageResolution((Integer)value);
          break;
		case 2:
                 // As in setControlSource, a new source invalidates the cached render.
                 m_ControlSource = (ControlSource)value;
                 m_CachedRender = null;
		 break;
          default:
            throw new IllegalArgumentException("No such property index: "+idx+" in "+this.getClass());
        }
      } catch (Exception ex) {
        // Every failure, including a wrong value type or an unknown index, is rethrown as
        // IllegalArgumentException. A null value is reported without a class.
        throw new IllegalArgumentException("Error setting "+idx+" with "+value+"("+(value == null ? null : value.getClass())+") : "+ex);
      }
    }
  }

  /**
   * Resolves a local name to its global index and reads it through the index-based getter.
   */
  public Object getPropertyValue(Name name) {
    int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
    if (index < 0) return super.getPropertyValue(name);

    return getPropertyValue(m_IndexOffset+index);
  }

  /**
   * True only when this element holds its own value, not one from the style chain.
   */
  public boolean isLocalPropertyValue(int idx) {
  	return getLocalPropertyValue(idx)!=null;
  }

  /**
   * Returns raw fields, with null meaning unset; RTFSAXOut reads these so that only explicit
   * values are serialized.
   */
  protected Object getLocalPropertyValue(int idx)  {
	if (idx < m_IndexOffset) return super.getLocalPropertyValue(idx);
    switch(idx-m_IndexOffset) {
      case 0: return m_ShowAsImage;
      case 1: return m_ImageResolution;
		  case 2:
		    return m_ControlSource;
      default: throw new IllegalArgumentException("No such property index "+idx+" in "+this.getClass());
    }
  }

  /**
   * Stops at the first non-null value: the element's own style, then the parent styled element,
   * then the resource provider's style named by getDefaultStyle(), then the global DefaultStyle.
   */
  protected Object getDefaultPropertyValue(int idx) {
    if (idx < m_IndexOffset)
    	return super.getDefaultPropertyValue(idx);
    Object value = null;
    Name pName = m_PropertyNames[idx - m_IndexOffset];
    if (m_Style != null) {
      value = m_Style.getValue(pName);
    }
    // Only properties that StyleManager marks as inherited consult the parent element.
    if (value == null && StyleManager.isInherited(pName)) {
      IStyledElement styled = getParentStyledElement();
      if (styled != null) {
        value = styled.getPropertyValue(pName);
      }
    }
    if (value==null) {
      IResourceProvider prod = getResourceProvider();
      if (prod!=null) {
        IStyle style = prod.getStyle(getDefaultStyle());
        if (style!=null) {
          value =style.getValue(pName);
        }
      }
    }
    if (value==null) {
      // Last resort; the result is still null if the global style has no entry.
      value = DefaultStyle.current().getValue(pName);
    }
    return value;
  }

  /**
   * Array order fixes the local slots (0 ShowAsImage, 1 ImageResolution, 2 ControlSource), which
   * the switch statements and index arithmetic rely on.
   */
  private static String[] m_PropertyNameStrings = {
          "Common.ShowAsImage".intern(),
          "Common.ImageResolution".intern(),
  		"RTF.ControlSource".intern()
  };
  /**
   * Must stay parallel to the name array; each entry is resolved to a PropertyType at class load.
   */
  private static String[] m_PropertyTypeStrings = {
          "Boolean",
          "Integer",
  		"ControlSource"
  };
  /**
   * Number of properties RawElement defines; local property i has global index m_IndexOffset + i.
   */
  private static int m_IndexOffset;
  private static Name[] m_PropertyNames;
  private static PropertyType[] m_PropertyTypes;
  static {
    // Runs once at class load; a failure is logged rather than thrown, so the class still loads.
    try {
      m_IndexOffset = RawElement.getStaticPropertyCount();
      int length = m_PropertyNameStrings.length;
      m_PropertyNames = new Name[length];
      m_PropertyTypes = new PropertyType[length];
      for (int i = 0; i < length; i++ ) {
        m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
        m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
      }
    } catch (Throwable t) {
      logError("Error in property initialization", t);
    }
  }
  /**
   * Lets RTFSAXOut compute local indexes without an instance.
   */
  public static int getIndexOffset() {
    return m_IndexOffset;
  }

  // --------------------------------------------------------------------------------
  // Object Methods
  // --------------------------------------------------------------------------------

  public RTF deepCopy() {
    RTF copy = new RTF();
    copyInto(copy);
    return copy;
  }

  /**
   * Unlike shallowCopy, this gives the target its own deep copy of the control source, while the
   * cached render object is shared.
   */
  protected void copyInto(RTF target) {
    super.copyInto(target);
    target.m_ShowAsImage = m_ShowAsImage;
		target.m_ImageResolution = m_ImageResolution;
		target.m_CachedRender = m_CachedRender;
  	if (m_ControlSource!=null)
  		target.m_ControlSource = m_ControlSource.deepCopy();
  }
}
