/*
 * Models a checkbox report element with an on image, an off image, a control source and two
 * alignment strings, and exposes them through an indexed property scheme that appends five slots
 * after the parent element's slots. Each getter returns the locally set field or, when that is
 * null, falls back to getDefaultPropertyValue. That method looks in the element's own style, then
 * the parent element for inherited names, then the resource provider's default style, and finally
 * the global default style. The static block must fill the offset, names and types before any
 * index-based call works. A transient cached AWT image and load-error flag travel with copies and
 * are reset when the on image changes.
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

/**
 * Describes a checkbox element with an on image, an off image and a control source.
 */
public class CheckBox extends RawElement implements IBean, PropertyImplementor, ICachedImageHolder {

	/**
	 * A null field means "not set locally", which makes the matching getter resolve a default
	 * through the style chain.
	 */
	protected ControlSource m_OnImage;
	protected ControlSource m_OffImage;
	protected ControlSource m_ControlSource;
	protected String m_HorizontalAlign;
	protected String m_VerticalAlign;
	
	/**
	 * Render-time cache that is not serialized; only a new on image (setOnImage or property slot
	 * 0) clears it, while off-image changes leave it in place.
	 */
	protected transient java.awt.Image m_Image;
	protected transient boolean m_LoadError;
	
	/**
	 * Reports the growable and shrinkable flags as hidden, the same two names that
	 * getPropertyNames strips from the set.
	 */
	public static boolean isHidden(String propertyName) {
		if (BeanUtil.methodMatches(propertyName, "RawElement.Growable"))
			return true;
		if (BeanUtil.methodMatches(propertyName, "RawElement.Shrinkable"))
			return true;
		return false;
	}
	
	public String getTagName() {
		return "checkbox";
	}
	
	/**
	 * Runs the superclass hook first, then forwards the notification to each child control source
	 * that is present.
	 */
	public void loaded() {
		super.loaded();
		if (m_OnImage != null)
			m_OnImage.loaded();
		if (m_OffImage != null)
			m_OffImage.loaded();
		if (m_ControlSource != null)
			m_ControlSource.loaded();
	}

	/**
	 * Flushes the cached image and disposes and drops each child source; afterwards the getters
	 * fall back to style defaults.
	 */
	public void dispose() {
		if (m_Image != null) {
			m_Image.flush();
			m_Image = null;
		}
		if (m_OnImage != null) {
			if (m_OnImage != null)
				m_OnImage.dispose();
			m_OnImage = null;
		}
		if (m_OffImage != null) {
			if (m_OffImage != null)
				m_OffImage.dispose();
			m_OffImage = null;
		}
		if (m_ControlSource != null) {
			if (m_ControlSource != null)
				m_ControlSource.dispose();
			m_ControlSource = null;
		}
	}
	
	public void copyAttrs(Element target) {
		if (m_HorizontalAlign != null)
			target.setAttribute("horizontal-align", m_HorizontalAlign);
		if (m_VerticalAlign != null)
			target.setAttribute("vertical-align", m_VerticalAlign);
		// Unlike the alignments, the load flag is written on every call, as "Yes" or "No".
		target.setAttribute("load-error", m_LoadError ? "Yes" : "No");
		super.copyAttrs(target);
	}
	
	/**
	 * Carries the cached image and load flag over to the copy explicitly after the superclass
	 * copy.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		CheckBox checkBox = (CheckBox) super.shallowCopy();
		checkBox.m_Image = m_Image;
		checkBox.m_LoadError = m_LoadError;
		return checkBox;
	}

	public java.awt.Image getImage() { return m_Image; }
	public void setImage(java.awt.Image image) { m_Image = image; }

	public boolean isLoadError() { return m_LoadError;}
	public void setLoadError(boolean error) { m_LoadError = error; }
	
	/**
	 * For every slot, including the parent's, that has no local value, stores the resolved default
	 * so later reads stop consulting styles; filling slot 0 this way also clears the cached image.
	 */
	public void cacheProperties() {
		int count = getPropertyCount();
		for (int i = 0; i < count; i++) {
			if (getLocalPropertyValue(i) == null)
				setPropertyValue(i, getDefaultPropertyValue(i));
		}
	}

	public ControlSource getOnImage() {
		if (m_OnImage != null)
			return m_OnImage;
		else
			return (ControlSource) getDefaultPropertyValue(m_IndexOffset + 1 - 1); // see propertyNameStrings and IndexOffset
	}
	/**
	 * Changing the on image invalidates the cached image and any earlier load error so it is
	 * loaded again.
	 */
	public void setOnImage(ControlSource image) {
		m_OnImage = image;
		m_Image = null;
		m_LoadError = false;
	}
	
	public ControlSource getOffImage() {
		if (m_OffImage != null)
			return m_OffImage;
		else
			return (ControlSource) getDefaultPropertyValue(m_IndexOffset + 2 - 1); // see propertyNameStrings and IndexOffset
	}
	public void setOffImage(ControlSource image) {
		m_OffImage = image;
	}

	public ControlSource getControlSource() {
		if (m_ControlSource != null)
			return m_ControlSource;
		else
			return (ControlSource) getDefaultPropertyValue(m_IndexOffset + 5 - 1); // see propertyNameStrings and IndexOffset
	}
	public void setControlSource(ControlSource source) {
		m_ControlSource = source;
	}

	public String getHorizontalAlign() {
		if (m_HorizontalAlign != null)
			return m_HorizontalAlign;
		else
			return (String) getDefaultPropertyValue(m_IndexOffset + 3 - 1); // see propertyNameStrings and IndexOffset
	}
	public void setHorizontalAlign(String align) {
		m_HorizontalAlign = align;
	}

	public String getVerticalAlign() {
		if (m_VerticalAlign != null)
			return m_VerticalAlign;
		else
			return (String) getDefaultPropertyValue(m_IndexOffset + 4 - 1); // see propertyNameStrings and IndexOffset
	}
	public void setVerticalAlign(String align) {
		m_VerticalAlign = align;
	}
	
	/**
	 * The parent's names are added after this class's names, so the growable and shrinkable
	 * entries are removed last to hide them.
	 */
	public void getPropertyNames(Set<Name> names) {
		names.addAll(Arrays.asList(m_PropertyNames));
		super.getPropertyNames(names);
		names.remove(Name.apply("RawElement.Growable", ""));
		names.remove(Name.apply("RawElement.Shrinkable", ""));
	}

	/* virtual */ public int getPropertyCount() {
		// Always five more than the parent's count, because the offset equals RawElement's static
		// count.
		return m_IndexOffset + m_PropertyNameStrings.length;
	}

	public static int getStaticPropertyCount() {
		return m_IndexOffset + m_PropertyNameStrings.length;
	}

	/* virtual */ public int getPropertyIndex(String name) {
		// This class's names are matched first; for example "Common.VerticalAlignment" is found at
		// 3 and returned as offset + 3, and an unknown name is passed to the parent.
		int index = BeanUtil.indexOf(name, m_PropertyNameStrings);
		if (index < 0)
			return super.getPropertyIndex(name);
		return index + m_IndexOffset;
	}

	public Property getProperty(Name name) {
		int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (index < 0)
			return super.getProperty(name);
		int iBean = index + m_IndexOffset;
		return new Property(this, iBean);
	}

	/* virtual */ public Name getPropertyName(int index) {
		// Indexes below the offset belong to the parent; the rest are shifted to this class's 0..4
		// arrays.
		if (index < m_IndexOffset)
			return super.getPropertyName(index);
		return m_PropertyNames[index-m_IndexOffset];
	}
	
	/* virtual */ public PropertyType getPropertyType(int index) {
		if (index < m_IndexOffset)
			return super.getPropertyType(index);
		return m_PropertyTypes[index-m_IndexOffset];
	}
	
	/* virtual */ public void setPropertyValue(int index, Object value) {
		if (index < m_IndexOffset)
			super.setPropertyValue(index, value);
		else {
			try {
				// The index is made relative before the switch, so error messages report the
				// relative slot rather than the absolute one.
				index -= m_IndexOffset;
				switch (index) {
					// Slot 0 mirrors setOnImage, including the cache reset.
					case 0: 
						m_OnImage = (ControlSource) value;
						m_Image = null;
						m_LoadError = false;
						break;
					case 1: 
						m_OffImage = (ControlSource) value;
						break;
					case 2: 
						m_HorizontalAlign = (String) value;
						break;
					case 3: 
						m_VerticalAlign = (String) value;
						break;
					case 4: 
						m_ControlSource = (ControlSource) value;
						break;
					default:
						throw new IllegalArgumentException("No such property index: "+index+" in "+getClass());
				}
			}
			catch (Exception e) {
				// Any cast failure or unknown slot is rethrown as IllegalArgumentException; a null
				// value is reported without a class.
				throw new IllegalArgumentException("Error setting "+index+" with "+value+
						"("+(value == null ? null : value.getClass())+") : "+e);
			}
		}
	}
	
	/**
	 * Resolves the name to an absolute index and reads through the index-based accessor.
	 */
	public Object getPropertyValue(Name name) {
		int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (index < 0)
			return super.getPropertyValue(name);
		return getPropertyValue(m_IndexOffset + index);
	}
	
	/**
	 * True only when the field itself is non-null; defaults from styles do not count.
	 */
	public boolean isLocalPropertyValue(int index) {
		return getLocalPropertyValue(index) != null;
	}

	/**
	 * Returns only the raw field, without style fallback, which is what the writer uses to emit
	 * explicitly set values only.
	 */
	protected Object getLocalPropertyValue(int index) {
		if (index < m_IndexOffset)
			return super.getLocalPropertyValue(index);
		else {
			switch (index-m_IndexOffset) {
				case 0: return m_OnImage;
				case 1: return m_OffImage;
				case 2: return m_HorizontalAlign;
				case 3: return m_VerticalAlign;
				case 4: return m_ControlSource;
				default:
					throw new IllegalArgumentException("No such property index "+index+" in "+getClass());
			}
		}
	}

	/* virtual */ protected Object getDefaultPropertyValue(int index) {
		// Lookup order: own style, inherited parent value, resource provider's default style,
		// global default style; the first non-null value wins.
		if (index < m_IndexOffset)
			return super.getDefaultPropertyValue(index);
		Object value = null;
		Name name = m_PropertyNames[index-m_IndexOffset];
		if (m_Style != null)
			value = m_Style.getValue(name);
		// Only names that StyleManager marks as inherited are looked up on the parent styled
		// element.
		if (value == null && StyleManager.isInherited(name)) {
			IStyledElement supr = getParentStyledElement();
			if (supr != null)
				value = supr.getPropertyValue(name);
		}
		if (value == null) {
			IResourceProvider rp = getResourceProvider();
			if (rp != null) {
				IStyle style = rp.getStyle(getDefaultStyle());
				if (style != null)
					value = style.getValue(name);
			}
		}
		if (value == null) {
			value = DefaultStyle.current().getValue(name);
		}
		return value;
	}
	
	/**
	 * Array order defines the relative slot numbers used by the switches, the getters' arithmetic
	 * and the writer, so all of them must be kept in step.
	 */
	static private String[] m_PropertyNameStrings = { 
		"CheckBox.OnImage".intern(),
		"CheckBox.OffImage".intern(),
		"Common.HorizontalAlignment".intern(),
		"Common.VerticalAlignment".intern(),
		"CheckBox.ControlSource".intern()
		};

	/**
	 * Parallel to the name array; each entry gives the property type of the same slot.
	 */
	static private String[] m_PropertyTypeStrings = { 
		"ControlSource",
		"ControlSource",
		"Choice.HorizontalAlignment",
		"Choice.VerticalAlignment",
		"ControlSource"
		};

	/**
	 * Set once from RawElement's static count, so RawElement must be initialized first.
	 */
	static private int m_IndexOffset;
	static private Name[] m_PropertyNames;
	static private PropertyType[] m_PropertyTypes;
	static {
		// Any failure is logged instead of thrown, so class loading continues.
		try {
			m_IndexOffset = RawElement.getStaticPropertyCount();
			int len = m_PropertyNameStrings.length;
			m_PropertyNames = new Name[len];
			m_PropertyTypes = new PropertyType[len];
			for (int i = 0; i < len; i++) {
				m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
				m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
			}
		}
		catch (Throwable t) { logError("Error in property initialization", t); }
	}

	public static int getIndexOffset() {
		return m_IndexOffset;
	}

	/**
	 * Builds a new instance and fills it through copyInto, so subclasses can reuse the copy logic.
	 */
	public CheckBox deepCopy() {
		CheckBox box = new CheckBox();
		copyInto(box);
		return box;
	}
	
	protected void copyInto(CheckBox copy) {
		// Strings and the cached image are shared with the copy, while each control source is
		// deep-copied so the two elements do not share mutable children.
		super.copyInto(copy);
		copy.m_HorizontalAlign = m_HorizontalAlign;
		copy.m_VerticalAlign = m_VerticalAlign;
		copy.m_Image = m_Image;
		copy.m_LoadError = m_LoadError;
		if (m_OnImage != null)
			copy.m_OnImage = m_OnImage.deepCopy();
		if (m_OffImage != null)
			copy.m_OffImage = m_OffImage.deepCopy();
		if (m_ControlSource != null)
			copy.m_ControlSource = m_ControlSource.deepCopy();
	}
}
