/*
 * Models a callback element: keyed parameters, a text body, an optional control source and XML
 * document, plus four properties of its own (show-as-image, image resolution, control source,
 * text). Those four properties sit after RawElement's properties in one flat index space, starting
 * at m_IndexOffset; indices below the offset go to the superclass and indices above it map to
 * switch cases 0 to 3. A property that is unset (null) locally is resolved by
 * getDefaultPropertyValue through the element's style, then an inherited parent value, then the
 * resource provider's default style, then DefaultStyle. Mutators that change rendered content
 * clear m_CachedRender, so any cached rendering is rebuilt. The static block must fill the name
 * and type arrays before any index-based method is used.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Document;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Callback Element.
 *
 */
public class CallbackElement extends RawElement implements IBean, PropertyImplementor {

	/**
	 * Tells whether a property is hidden.
	 *
	 * @param name property name
	 * @return always false
	 */
	public static boolean isHidden(String name) {
		// Returns false for every name, so none of this element's properties is reported hidden.
		return false;
	}

	@Override
	public String getTagName() {
		return "callback";
	}

	// IBean methods

	@Override
	public void loaded() {
		// Superclass state is loaded first, then the control source, then each parameter in map
		// order.
		super.loaded();
		if (m_ControlSource != null) m_ControlSource.loaded();
		if (m_Document != null);
		for (IBean b : m_Parameters.values()) {
			b.loaded();
		}
	}

	@Override
	public void dispose() {
		// After dispose the parameter map is null, so parameter accessors must not be called on a
		// disposed element.
		if (m_ControlSource != null) {
			if (m_ControlSource != null) m_ControlSource.dispose();
			m_ControlSource = null;
		}
		if (m_Document != null) {
			m_Document = null;
		}
		if (m_Parameters != null) {
			for (IBean b : m_Parameters.values()) {
				b.dispose();
			}
		}
		m_Parameters = null;
	}

	@Override
	public void copyAttrs(Element e) {
		// Only locally set values become attributes, so style defaults are not written out;
		// "Yes"/"No" matches the parser, which treats only "Yes" as true.
		if (m_ShowAsImage != null) e.setAttribute("show-as-image", m_ShowAsImage ? "Yes" : "No");
		if (m_ImageResolution != null) e.setAttribute("image-resolution", m_ImageResolution.toString());
		if (m_Type != null) e.setAttribute("type", m_Type);
		super.copyAttrs(e);
	}

	@Override
	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		CallbackElement copy = (CallbackElement) super.shallowCopy();
		copy.m_Type = this.m_Type;
		copy.m_CachedRender = this.m_CachedRender;
		return copy;
	}

	/**
	 * Gets parameter value as a String
	 *
	 * @param key parameter key
	 * @return parameter value as a String
	 */
	public String getString(String key) {
		// Returns null both when no parameter has this key and when the parameter's value is null.
		Parameter p = getParameter(key);
		if (p != null) {
			return p.getValue();
		} else {
			return null;
		}
	}

	/**
	 * Gets parameter value as an int
	 *
	 * @param key parameter key
	 * @param defaultValue default value
	 * @return parameter value as an int
	 */
	public int getInt(String key, int defaultValue) {
		int value = defaultValue;
		Parameter p = getParameter(key);
		if (p != null) {
			try {
				// Integer.parseInt throws NumberFormatException for a null value too, so "12"
				// gives 12 while "abc" or null gives defaultValue.
				value = Integer.parseInt(p.getValue());
			} catch(NumberFormatException nfx) {
				// handled by returning defaultValue
			}
		}
		return value;
	}

	/**
	 * Gets parameter value as a double
	 *
	 * @param key parameter key
	 * @param defaultValue default value
	 * @return parameter value as a double
	 */
	public double getDouble(String key, double defaultValue) {
		double value = defaultValue;
		Parameter p = getParameter(key);
		// The null check is needed because Double.parseDouble(null) throws NullPointerException,
		// which the catch below would not handle.
		if (p != null && p.getValue() != null) {
			try {
				value = Double.parseDouble(p.getValue());
			} catch(NumberFormatException nfx) {
				// handled by returning defaultValue
			}
		}
		return value;
	}

	public Document getDocument() {
		return m_Document;
	}

	public void setDocument(Document d) {
		this.m_Document = d;
	}

	public void addParameter(Parameter param) {
		String key = param.getKey();
		// Parameters are keyed by their own key, so adding a second parameter with the same key
		// replaces the first.
		m_Parameters.put(key, param);
		m_CachedRender = null;
	}

	public void removeParameter(Parameter param) {
		String key = param.getKey();
		// Removes whatever parameter currently holds this key, even if it is a different object
		// from param.
		m_Parameters.remove(key);
		m_CachedRender = null;
	}

	public Parameter getParameter(String id) {
		return m_Parameters.get(id);
	}

	public Iterator<Parameter> getParameterIterator() {
		return m_Parameters.values().iterator();
	}

	public int getParameterCount() {
		return m_Parameters.size();
	}

	public Map<String, Parameter> getParameterMap() {
		// Returns the live map; edits made through it do not clear m_CachedRender.
		return m_Parameters;
	}

	public void setParameterMap(Map<String, Parameter> m) {
		m_Parameters = m;
		m_CachedRender = null;
	}

	public String getType() {
		return m_Type;
	}

	public void setType(String type) {
		this.m_Type = type;
		// Surrounding whitespace is trimmed, so " chart " is stored as "chart"; null stays null.
		if (this.m_Type != null) this.m_Type = this.m_Type.trim();
	}

	public Object getCachedRender() {
		return m_CachedRender;
	}

	public void setCachedRender(Object cachedRender) {
		this.m_CachedRender = cachedRender;
	}

	// Data

	protected Map<String, Parameter> m_Parameters = new HashMap<String, Parameter>();
	protected Boolean m_ShowAsImage;
	protected Integer m_ImageResolution;
	protected String m_Type;

	public void addText(String text) {
		// m_Text starts as "", so this branch is only reached after text was set to null.
		if (m_Text == null) {
			m_Text = text;
		} else {
			m_Text += text;
		}
		m_CachedRender = null;
	}

	public void setText(String text) {
		m_Text = text;
		m_CachedRender = null;
	}

	public String getText() {
		return m_Text;
	}

	protected String m_Text = "";

	protected Document m_Document;

	// A place to cache the rendered graphics object for
	// efficiency.
	protected transient Object m_CachedRender;

	/**
	 * Casts properties to their proper type and caches them in member variables.
	 */
	public void cacheProperties() {
		// Every index, including the superclass's, gets its resolved default copied into the local
		// slot, so later reads skip the style chain; text is normally "" and so is left alone.
		for (int i=0, l=getPropertyCount(); i<l; ++i) {
			if (getLocalPropertyValue(i) == null) {
				setPropertyValue(i, getDefaultPropertyValue(i));
			}
		}
	}

	public ControlSource getControlSource() {
		// m_IndexOffset + 2 is the ControlSource slot (case 2), used when none is set locally.
		if (m_ControlSource != null) return m_ControlSource;
		return (ControlSource) getDefaultPropertyValue(m_IndexOffset + 3-1);
	}

	public void setControlSource(ControlSource source) {
		this.m_ControlSource = source;
		m_CachedRender = null;
	}

	protected ControlSource m_ControlSource;

	public boolean isShowAsImage() {
		Boolean value = m_ShowAsImage;
		if (value == null) {
			value = (Boolean) getDefaultPropertyValue(m_IndexOffset + 1-1);
		}
		return value.booleanValue();
	}

	public void setShowAsImage(boolean showAsImage) {
		this.m_ShowAsImage = showAsImage;
	}

	public void setShowAsImage(Boolean showAsImage) {
		this.m_ShowAsImage = showAsImage;
	}

	public int getImageResolution() {
		Integer value = m_ImageResolution;
		if (value == null) {
			value = (Integer) getDefaultPropertyValue(m_IndexOffset + 2-1);
		}
		return value.intValue();
	}

	public void setImageResolution(int imageResolution) {
		// Negative resolutions are clamped, so -5 is stored as 0.
		if (imageResolution < 0) imageResolution = 0;
		this.m_ImageResolution = imageResolution;
	}

	public void setImageResolution(Integer imageResolution) {
		// Null is accepted and means unset, so getImageResolution falls back to the style chain.
		if ((imageResolution != null) && (imageResolution < 0)) imageResolution = 0;
		this.m_ImageResolution = imageResolution;
	}

	public void getPropertyNames(Set<Name> set) {
		set.addAll(Arrays.asList(m_PropertyNames));
		super.getPropertyNames(set);
	}

	public int getPropertyCount() {
		// The superclass's property count plus this class's four names.
		return m_IndexOffset + m_PropertyNameStrings.length;
	}

	public static int getStaticPropertyCount() {
		return m_IndexOffset + m_PropertyNameStrings.length;
	}

	public int getPropertyIndex(String name) {
		// A name found in this class at position i maps to absolute index i + m_IndexOffset; for
		// example "CallbackElement.Text" is at 3.
		int i = BeanUtil.indexOf(name, m_PropertyNameStrings);
		// Super is called if named property not found
		return ((i < 0) ? super.getPropertyIndex(name) : i + m_IndexOffset);
	}

	public Property getProperty(Name name) {
		int i = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		// Super is called if named property not found
		if (i < 0) return super.getProperty(name);
		i += m_IndexOffset;
		// The Property is bound to this element and the absolute index, not to the name.
		return new Property(this, i);
	}

	public Name getPropertyName(int i) {
		if (i < m_IndexOffset) return super.getPropertyName(i);
		return m_PropertyNames[i - m_IndexOffset];
	}

	public PropertyType getPropertyType(int i) {
		if (i < m_IndexOffset) return super.getPropertyType(i);
		return m_PropertyTypes[i - m_IndexOffset];
	}

	public void setPropertyValue(int i, Object obj) {
		if (i < m_IndexOffset) {
			super.setPropertyValue(i, obj);
		} else {
			try {
				i -= m_IndexOffset;
				// Cases follow the order of m_PropertyNameStrings; control source and text changes
				// invalidate the cached render, while show-as-image does not.
				switch (i) {
					case 0 : // Common.ShowAsImage
						m_ShowAsImage = (Boolean) obj;
						return;
					case 1 : // Common.ImageResolution
						// Goes through the setter so negative values are clamped here as well.
						setImageResolution((Integer) obj);
						return;
					case 2 : // CallbackElement.ControlSource
						m_ControlSource = (ControlSource)obj;
						m_CachedRender = null;
						return;
					case 3 : // CallbackElement.Text
						m_Text = (String)obj;
						m_CachedRender = null;
						return;
					default :
						throw new IllegalArgumentException("No such property index: " + i + " in " + getClass());
				}
			} catch(Exception x) {
				// Wraps cast failures and the unknown-index exception alike; the reported index is
				// the one already reduced by m_IndexOffset.
				throw new IllegalArgumentException("Error setting " + i + " with " + obj + "(" + (obj == null ? null : obj.getClass()) + ") : " + x);
			}
		}
	}

	public Object getPropertyValue(Name name) {
		int i = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		// Super is called if named property not found
		return ((i < 0) ? super.getPropertyValue(name) : getPropertyValue(i + m_IndexOffset));
	}

	public boolean isLocalPropertyValue(int i) {
		// Any non-null value counts as local, so the default empty text is local.
		return (getLocalPropertyValue(i) != null);
	}

	protected Object getLocalPropertyValue(int i) {
		if (i < m_IndexOffset) return super.getLocalPropertyValue(i);
		switch (i - m_IndexOffset) {
			case 0 : // Common.ShowAsImage
				return (m_ShowAsImage);
			case 1 : // Common.ImageResolution
				return (m_ImageResolution);
			case 2 : // CallbackElement.ControlSource
				return (m_ControlSource);
			case 3 : // CallbackElement.Text
				return m_Text;
		}
		throw new IllegalArgumentException("No such property index " + i + " in " + getClass());
	}

	protected Object getDefaultPropertyValue(int i) {
		if (i < m_IndexOffset) return super.getDefaultPropertyValue(i);
		Object value = null;
		// Own properties are looked up by Name in the element's own style first.
		Name name = m_PropertyNames[i - m_IndexOffset];
		if (m_Style != null) {
			value = m_Style.getValue(name);
		}
		// A parent styled element is consulted only for names that StyleManager marks as
		// inherited.
		if ((value == null) && StyleManager.isInherited(name)) {
			IStyledElement parent = getParentStyledElement();
			if (parent != null) {
				value = parent.getPropertyValue(name);
			}
		}
		if (value == null) {
			IResourceProvider parent = getResourceProvider();
			if (parent != null) {
				IStyle style = parent.getStyle(getDefaultStyle());
				if (style != null) {
					value = style.getValue(name);
				}
			}
		}
		if (value == null) {
			// Last fallback; the result can still be null if DefaultStyle has no value for the
			// name.
			value = DefaultStyle.current().getValue(name);
		}
		return value;
	}

	// Static properties arrays

	private static String[] m_PropertyNameStrings = {
			"Common.ShowAsImage".intern(),
			"Common.ImageResolution".intern(),
			"CallbackElement.ControlSource".intern(),
			"CallbackElement.Text".intern(),
	};

	/**
	 * Parallel to m_PropertyNameStrings: entry i gives the type of property i.
	 */
	private static String[] m_PropertyTypeStrings = {
			"Boolean",
			"Integer",
			"ControlSource",
			"String",
	};

	private static int m_IndexOffset;

	private static Name[] m_PropertyNames; // cached private property values

	private static PropertyType[] m_PropertyTypes; // cached private property values

	static {
		try {
			// Own indices begin right after RawElement's, so this must be read before any index
			// arithmetic.
			m_IndexOffset = RawElement.getStaticPropertyCount();
			int l = m_PropertyNameStrings.length;
			m_PropertyNames = new Name[l];
			m_PropertyTypes = new PropertyType[l];
			for (int i=0; i<l; ++i) {
				m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
				m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
			}
		} catch(Throwable t) {
			// Failures are only logged, so the cached arrays may be left null or partly filled.
			logError("Error in property initialization", t);
		}
	}

	public static int getIndexOffset() {
		return m_IndexOffset;
	}

	/**
	 * Creates a deep copy of this (CallbackElement) object.
	 *
	 * @return deep copy
	 */
	public CallbackElement deepCopy() {
		CallbackElement copy = new CallbackElement();
		copyInto(copy);
		return copy;
	}

	protected void copyInto(CallbackElement copy) {
		super.copyInto(copy);
		// Show-as-image, resolution, type and the cached render are copied by reference; control
		// source and document get their own copies.
		copy.m_ShowAsImage = this.m_ShowAsImage;
		copy.m_ImageResolution = this.m_ImageResolution;
		copy.m_Type = this.m_Type;
		copy.m_CachedRender = this.m_CachedRender;
		if (m_ControlSource != null) {
			copy.m_ControlSource = this.m_ControlSource.deepCopy();
		}
		if (m_Document != null) {
			copy.m_Document = (Document)this.m_Document.clone();
		}
		// A fresh map keeps the copy from sharing parameters; addParameter clears the render cache
		// set above, so a copy with any parameter ends up with a null cache.
		copy.m_Parameters = new HashMap<String, Parameter>();
		for (Map.Entry<String, Parameter> entry : m_Parameters.entrySet()) {
			copy.addParameter(entry.getValue().deepCopy());
		}
		copy.m_Text = m_Text;

	}

}
