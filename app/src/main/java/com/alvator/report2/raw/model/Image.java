/*
 * Models a report image element whose own seven properties are numbered after those inherited from
 * RawElement, so every index-based method first checks whether an index falls below m_IndexOffset
 * and hands it to the superclass if so. Each getter returns the locally set field or, when that is
 * null, a default resolved through getDefaultPropertyValue. The loaded AWT image and the
 * load-error flag are transient cache state, and assigning a new control source clears both.
 * ImageSAX builds instances from XML and ImageSAXOut writes them back, both using only the locally
 * set values.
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

public class Image extends RawElement implements IBean,PropertyImplementor,ICachedImageHolder
{
	/**
	 * Returns true only for RawElement's Growable and Shrinkable properties, the same two names
	 * getPropertyNames strips from this element's list; any other name gives false.
	 */
	public static boolean isHidden(String pName) {
		if (BeanUtil.methodMatches(pName,"RawElement.Growable")) {
			return true;
		}
		if (BeanUtil.methodMatches(pName,"RawElement.Shrinkable")) {
			return true;
		}
		return false;
	}

	public String getTagName() {
		return "image";
	}

	/**
	 * Runs the superclass step first, then passes the notification on to the control source and
	 * script when they exist.
	 */
	public void loaded() {
		super.loaded();
		if (m_ControlSource != null) {
			m_ControlSource.loaded();
		}
		if (m_Script != null) {
			m_Script.loaded();
		}
	}

	/**
	 * Flushes the cached image so its resources are released, then disposes and drops the control
	 * source and script; the string properties are kept.
	 */
	public void dispose() {
		if (m_Image != null) {
			m_Image.flush();
			m_Image = null;
		}
		if (m_ControlSource != null) {
			if (m_ControlSource != null) {
				m_ControlSource.dispose();
			}
			m_ControlSource = null;
		}
		if (m_Script != null) {
			if (m_Script != null) {
				m_Script.dispose();
			}
			m_Script = null;
		}
	}

	/**
	 * Only locally set values become attributes, so values that come from styles are not written
	 * and keep being inherited.
	 */
	public void copyAttrs(Element pElement) {
		if (m_URL != null) {
			pElement.setAttribute("url",m_URL);
		}
		if (m_URLDescription != null) {
			pElement.setAttribute("url-description",m_URLDescription);
		}
		if (m_URLTarget != null) {
			pElement.setAttribute("url-target",m_URLTarget);
		}
		if (m_SizeMode != null) {
			pElement.setAttribute("size-mode",m_SizeMode);
		}
		if (m_HorizontalAlign != null) {
			pElement.setAttribute("horizontal-align",m_HorizontalAlign);
		}
		if (m_VerticalAlign != null) {
			pElement.setAttribute("vertical-align",m_VerticalAlign);
		}
		// The attribute is always written, even when no load has been tried.
		pElement.setAttribute("load-error",m_LoadError ? "Yes" : "No");
		super.copyAttrs(pElement);
	}

	/**
	 * The cached image is shared with the copy rather than duplicated, so flushing it through one
	 * element affects the other.
	 */
	public Object shallowCopy() throws InstantiationException,IllegalAccessException {
		Image lImage = (Image)super.shallowCopy();
		lImage.m_Image = m_Image;
		lImage.m_LoadError = m_LoadError;
		return lImage;
	}

	public Script getScript() {
		return m_Script;
	}

	public void setScript(Script pScript) {
		m_Script = pScript;
	}

	public java.awt.Image getImage() {
		return m_Image;
	}

	public void setImage(java.awt.Image pImage) {
		m_Image = pImage;
	}

	public boolean isLoadError() {
		return m_LoadError;
	}

	public void setLoadError(boolean pLoadError) {
		m_LoadError = pLoadError;
	}

	/**
	 * Pins every unset property, including the inherited ones below the offset, to its currently
	 * resolved default, so later style changes no longer reach this element.
	 */
	public void cacheProperties() {
		int lPropertyCount = getPropertyCount();
		for (int i = 0; i < lPropertyCount; i++) {
			if (getLocalPropertyValue(i) == null) {
				setPropertyValue(i,getDefaultPropertyValue(i));
			}
		}
	}

	public ControlSource getControlSource() {
		if (m_ControlSource != null) {
			return m_ControlSource;
		}
		// Own properties are numbered from the offset: the "+ 1 - 1" form gives the one-based
		// position in m_PropertyNameStrings minus one, here slot 0, the control source.
		return (ControlSource)getDefaultPropertyValue(m_IndexOffset + 1 - 1);
	}

	public void setControlSource(ControlSource pControlSource) {
		m_ControlSource = pControlSource;
		// A new source invalidates any image loaded from the old one and clears the error so
		// loading can be tried again.
		m_Image = null;
		m_LoadError = false;
	}

	public String getURL() {
		if (m_URL != null) {
			return m_URL;
		}
		return (String)getDefaultPropertyValue(m_IndexOffset + 2 - 1);
	}

	public void setURL(String pURL) {
		m_URL = pURL;
		if (m_URL != null) {
			// Surrounding spaces are dropped, so " a.png " reads back as "a.png"; null stays null
			// and getURL then falls back to the default.
			m_URL = m_URL.trim();
		}
	}

	public String getURLDescription() {
		if (m_URLDescription != null) {
			return m_URLDescription;
		}
		return (String)getDefaultPropertyValue(m_IndexOffset + 3 - 1);
	}

	public void setURLDescription(String pURLDescription) {
		m_URLDescription = pURLDescription;
	}

	public String getURLTarget() {
		if (m_URLTarget != null) {
			return m_URLTarget;
		}
		return (String)getDefaultPropertyValue(m_IndexOffset + 4 - 1);
	}

	public void setURLTarget(String pURLTarget) {
		m_URLTarget = pURLTarget;
	}

	public String getSizeMode() {
		if (m_SizeMode != null) {
			return m_SizeMode;
		}
		return (String)getDefaultPropertyValue(m_IndexOffset + 5 - 1);
	}

	public void setSizeMode(String pSizeMode) {
		m_SizeMode = pSizeMode;
	}

	public String getHorizontalAlign() {
		if (m_HorizontalAlign != null) {
			return m_HorizontalAlign;
		}
		return (String)getDefaultPropertyValue(m_IndexOffset + 6 - 1);
	}

	public void setHorizontalAlign(String pHA) {
		m_HorizontalAlign = pHA;
	}

	public String getVerticalAlign() {
		if (m_VerticalAlign != null) {
			return m_VerticalAlign;
		}
		return (String)getDefaultPropertyValue(m_IndexOffset + 7 - 1);
	}

	public void setVerticalAlign(String pVA) {
		m_VerticalAlign = pVA;
	}

	/**
	 * Adds this class's names and the superclass's names, then removes the two that isHidden
	 * reports, so images never offer them.
	 */
	public void getPropertyNames(Set<Name> names) {
		names.addAll(Arrays.asList(m_PropertyNames));
		super.getPropertyNames(names);
		names.remove(Name.apply("RawElement.Growable",""));
		names.remove(Name.apply("RawElement.Shrinkable",""));
	}

	/**
	 * With an offset of n the count is n + 7, and own properties occupy indices n through n + 6.
	 */
	public int getPropertyCount() {
		return m_IndexOffset + m_PropertyNameStrings.length;
	}

	public static int getStaticPropertyCount() {
		return m_IndexOffset + m_PropertyNameStrings.length;
	}

	/**
	 * A name outside this class's list is resolved by the superclass; "Image.SizeMode", at
	 * position 4 in the list, maps to offset + 4.
	 */
	public int getPropertyIndex(String propertyName) {
		int lIndex = BeanUtil.indexOf(propertyName,m_PropertyNameStrings);
		if (lIndex < 0) {
			return super.getPropertyIndex(propertyName);
		}
		lIndex += m_IndexOffset;
		return lIndex;
	}

	public Property getProperty(Name pPropertyName) {
		int lIndex = BeanUtil.indexOf(pPropertyName.getName(),m_PropertyNameStrings);
		if (lIndex < 0) {
			return super.getProperty(pPropertyName);
		}
		lIndex += m_IndexOffset;
		return new Property(this,lIndex);
	}

	public Name getPropertyName(int index) {
		if (index < m_IndexOffset) {
			return super.getPropertyName(index);
		}
		// An index of offset + 7 or more is past the array and throws
		// ArrayIndexOutOfBoundsException.
		return m_PropertyNames[index - m_IndexOffset];
	}

	public PropertyType getPropertyType(int index) {
		if (index < m_IndexOffset) {
			return super.getPropertyType(index);
		}
		return m_PropertyTypes[index - m_IndexOffset];
	}

	public void setPropertyValue(int index,Object value) {
		if (index < m_IndexOffset) {
			super.setPropertyValue(index,value);
		}
		else {
			// A value of the wrong type raises ClassCastException, and an unknown index the
			// IllegalArgumentException below; both are rethrown wrapped, and the index in the
			// message is already shifted down by the offset.
			try {
				index -= m_IndexOffset;
				switch (index) {
					// Same cache invalidation as setControlSource.
					case 0 : m_ControlSource = (ControlSource)value;
							 m_Image = null;
							 m_LoadError = false;
							 break;
					// Same trimming as setURL.
					case 1 : m_URL = (String)value;
							 if (m_URL != null) {
								 m_URL = m_URL.trim();
							 }
							 break;
					case 2 : m_URLDescription = (String)value; break;
					case 3 : m_URLTarget = (String)value; break;
					case 4 : m_SizeMode = (String)value; break;
					case 5 : m_HorizontalAlign = (String)value; break;
					case 6 : m_VerticalAlign = (String)value; break;
					default : throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
				}
			}
			catch (Exception e) {
				// The message names the value's class when the value is not null.
				throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + e);
			}
		}
	}

	public Object getPropertyValue(Name pPropertyName) {
		int lIndex = BeanUtil.indexOf(pPropertyName.getName(),m_PropertyNameStrings);
		if (lIndex < 0) {
			return super.getPropertyValue(pPropertyName);
		}
		return getPropertyValue(m_IndexOffset + lIndex);
	}

	/**
	 * True only when the field itself is set; a default found in a style does not count.
	 */
	public boolean isLocalPropertyValue(int pIndex) {
		return getLocalPropertyValue(pIndex) != null;
	}

	/**
	 * Returns the raw field with no fallback, which is how cacheProperties and ImageSAXOut tell
	 * set values from unset ones.
	 */
	protected Object getLocalPropertyValue(int pIndex) {
		if (pIndex < m_IndexOffset) {
			return super.getLocalPropertyValue(pIndex);
		}
		switch (pIndex - m_IndexOffset) {
			case 0 : return m_ControlSource;
			case 1 : return m_URL;
			case 2 : return m_URLDescription;
			case 3 : return m_URLTarget;
			case 4 : return m_SizeMode;
			case 5 : return m_HorizontalAlign;
			case 6 : return m_VerticalAlign;
			default : throw new IllegalArgumentException("No such property index " + pIndex + " in " + getClass());
		}
	}

	/**
	 * The first non-null value wins: this element's style, then the parent styled element for
	 * properties StyleManager marks as inherited, then the resource provider's style for
	 * getDefaultStyle(), then the global DefaultStyle; null only if all of these give null.
	 */
	protected Object getDefaultPropertyValue(int pIndex) {
		if (pIndex < m_IndexOffset) {
			return super.getDefaultPropertyValue(pIndex);
		}
		Object lReturn = null;
		Name lPropertyName = m_PropertyNames[pIndex - m_IndexOffset];
		if (m_Style != null) {
			lReturn = m_Style.getValue(lPropertyName);
		}
		if (lReturn == null) {
			if (StyleManager.isInherited(lPropertyName)) {
				IStyledElement lParent = getParentStyledElement();
				if (lParent != null) {
					lReturn = lParent.getPropertyValue(lPropertyName);
				}
			}
		}
		if (lReturn == null) {
			IResourceProvider lResourceProvider = getResourceProvider();
			if (lResourceProvider != null) {
				IStyle lResourceStyle = lResourceProvider.getStyle(getDefaultStyle());
				if (lResourceStyle != null) {
					lReturn = lResourceStyle.getValue(lPropertyName);
				}
			}
		}
		if (lReturn == null) {
			lReturn = DefaultStyle.current().getValue(lPropertyName);
		}
		return lReturn;
	}

    protected ControlSource m_ControlSource;
    protected Script m_Script;
    protected String m_URL;
    protected String m_URLDescription;
    protected String m_URLTarget;
    protected String m_SizeMode;
    protected String m_HorizontalAlign;
    protected String m_VerticalAlign;
    /**
     * Transient, so it is left out of Java serialization; it is filled elsewhere through setImage.
     */
    protected transient java.awt.Image m_Image;
    protected transient boolean m_LoadError;
    /**
     * The order of this array fixes the own property indices; the switch statements,
     * m_PropertyTypeStrings and the index arithmetic in the getters all depend on it.
     */
    private static String[] m_PropertyNameStrings = {
			"Image.ControlSource".intern(),
			"Common.URL".intern(),
			"Common.URLDescription".intern(),
			"Common.URLTarget".intern(),
			"Image.SizeMode".intern(),
			"Common.HorizontalAlignment".intern(),
			"Common.VerticalAlignment".intern()
                        };
	/**
	 * Parallel to m_PropertyNameStrings: entry i is the type of property i.
	 */
	private static String[] m_PropertyTypeStrings = {
			"ControlSource",
			"String",
			"String",
			"Choice.URLTarget",
			"Choice.RectangleSize",
			"Choice.HorizontalAlignment",
			"Choice.VerticalAlignment"
                        };
	/**
	 * The number of RawElement properties, read once when the class initializes and used as the
	 * base of every own index.
	 */
	private static int m_IndexOffset;
	private static Name[] m_PropertyNames;
	private static PropertyType[] m_PropertyTypes;

	static {
		// Any failure is logged instead of thrown, so the class still loads even when the arrays
		// stay unfilled.
		try {
			m_IndexOffset = RawElement.getStaticPropertyCount();
			int lNumber = m_PropertyNameStrings.length;
			m_PropertyNames = new Name[lNumber];
			m_PropertyTypes = new PropertyType[lNumber];
			for (int i = 0; i < lNumber; i++) {
				m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
				m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
			}
		}
		catch (Throwable e) {
			logError("Error in property initialization",e);
		}
	}

	public static int getIndexOffset() {
		return m_IndexOffset;
	}

	/**
	 * Unlike shallowCopy, this gives the copy its own control source and script through their
	 * deepCopy, while the cached image is still shared.
	 */
	public Image deepCopy() {
		Image image = new Image();
		copyInto(image);
		return image;
	}

	protected void copyInto(Image image) {
		super.copyInto(image);
		image.m_URL = m_URL;
		image.m_URLDescription = m_URLDescription;
		image.m_URLTarget = m_URLTarget;
		image.m_SizeMode = m_SizeMode;
		image.m_HorizontalAlign = m_HorizontalAlign;
		image.m_VerticalAlign = m_VerticalAlign;
		image.m_Image = m_Image;
		image.m_LoadError = m_LoadError;
		// When either field is null, the new instance's field is simply left unset.
		if (m_ControlSource != null) {
			image.m_ControlSource = m_ControlSource.deepCopy();
		}
		if (m_Script != null) {
			image.m_Script = m_Script.deepCopy();
		}
	}
}
