/*
 * Provides the shared base for report model elements. Four properties of its own, a lock-handles
 * flag and three render scripts, are placed after the properties inherited from StyledElement, and
 * all of them are addressed by a global index through the PropertyImplementor methods. Indices
 * below m_IndexOffset go to the superclass, and indices from the offset up map to slots 0 to 3 of
 * the static name and type tables built in the static block. A property with no local value is
 * resolved by getDefaultPropertyValue. Elements find their chunk and report by walking the parent
 * chain.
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

import lombok.Getter;
import lombok.Setter;

public abstract class RawModelElement extends StyledElement
        implements IBean, PropertyImplementor, IRenderScriptHolder {

    /**
     * No member is reported hidden, whatever name is passed.
     */
    public static boolean isHidden(String memberName) {
		return false;
    }

    @Override
    public String getTagName() {
    	return "model-element";
    }

    private @Getter @Setter IRawElementHolder parent;
	
    @Override
    public void loaded() {
	// Inherited state is loaded first, then each script that is set is notified, and unset scripts
	// are skipped.
	super.loaded();
	if (m_RenderIf != null) {
	    m_RenderIf.loaded();
	}
	if (m_OnRenderBegin != null) {
	    m_OnRenderBegin.loaded();
	}
	if (m_OnRenderEnd != null) {
	    m_OnRenderEnd.loaded();
	}
    }

    @Override
    public void dispose() {
	// Each script that is set is disposed and its reference dropped, so a later getter falls back
	// to the resolved default.
	if (m_RenderIf != null) {
	    if (m_RenderIf != null) {
		m_RenderIf.dispose();
	    }
	    m_RenderIf = null;
	}
	if (m_OnRenderBegin != null) {
	    if (m_OnRenderBegin != null) {
		m_OnRenderBegin.dispose();
	    }
	    m_OnRenderBegin = null;
	}
	if (m_OnRenderEnd != null) {
	    if (m_OnRenderEnd != null) {
		m_OnRenderEnd.dispose();
	    }
	    m_OnRenderEnd = null;
	}
    }

    @Override
    public void copyAttrs(Element aElement) {
	// The attribute is written only when the flag is set locally, so a value derived from a style
	// is not copied; TRUE becomes "Yes" and FALSE becomes "No".
	if (m_LockHandles != null) {
	    aElement.setAttribute("lock-handles", m_LockHandles ? "Yes" : "No");
	}
	super.copyAttrs(aElement);
    }

    // Start - IBean implementation
    @Override
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
    	return (RawModelElement) super.shallowCopy();
    }
    // End - IBean implementation

    public boolean isFill() {
	return false;
    }
    /**
     * The base element reports zero position and size, with no fill, growth or shrink, and its
     * geometry setters store nothing.
     */
    public int getLeft() {
	return 0;
    }
    public int getTop() {
	return 0;
    }
    public int getWidth() {
	return 0;
    }
    public int getHeight() {
	return 0;
    }
    public void setLeft(int aLeft) {
    }
    public void setTop(int aTop) {
    }
    public void setWidth(int aWidth) {
    }
    public void setHeight(int aHeight) {
    }
    public boolean isGrowable() {
	return false;
    }
    public boolean isShrinkable() {
	return false;
    }

    public IResourceProvider getResourceProvider() {
        // Goes from chunk to section to raw report, and yields null if the element is in no chunk
        // or the chunk has no section.
        IResourceProvider res = null;
        Chunk chunk = getChunk();
        if (chunk != null) {
        	Section section = chunk.getSection();
        	if (section != null) {
        		res = section.getRawReport();
        	}
        }
        return res;
    }

    public IStyledElement getParentStyledElement() {
    	return parent;
    }

    /** Methods related purely to the design-time aspects **/

    public Chunk getChunk() {
    	// The walk starts at this element, so a Chunk returns itself, and null comes back when no
    	// ancestor is a Chunk. Each parent is cast to RawModelElement, so every holder below the
    	// chunk must be one.
    	RawModelElement element = this;
    	while (element != null) {
    		if (element instanceof Chunk) {
    			break;
    		}
    		element = (RawModelElement) element.getParent();
    	}
    	return (Chunk) element;
    }

    private @Getter @Setter Shape shape;

	protected void doFill() {
    	// Does nothing when no shape is attached or there is no parent; otherwise the shape takes
    	// the parent shape's child rectangle.
    	if (shape != null) {
    	    IRawElementHolder parent = getParent();
		if (parent != null) {
		    java.awt.Rectangle rect = parent.getShape().getChildRect();
		    shape.setRect(rect);
		}
    	}
    }

    public Chunk.MyTreeModel getTreeModel() {
		if (parent != null) {
	    	return parent.getTreeModel();
		}
		return null;
    }

    @Override
    public void cacheProperties() {
	// Stores the resolved default into the local field of every property that has none, so later
	// reads skip the style lookup. Afterwards isLocalPropertyValue is true wherever the default
	// was non-null, and the serializer then writes those values too.
	int n = getPropertyCount();
	for (int i = 0; i < n; ++i) {
	    if (getLocalPropertyValue(i) == null) {
		setPropertyValue(i, getDefaultPropertyValue(i));
	    }
	}
    }
    
    /**
     * Null means not set locally, and getRenderIf then resolves the default.
     */
    protected Script m_RenderIf;
	
    public Script getRenderIf() {
		if (m_RenderIf != null) {
		    return m_RenderIf;
		}
		// The expression offset + 2 - 1 is relative slot 1, RenderIf; with an offset of 10 it asks
		// for global index 11.
		return (Script) getDefaultPropertyValue(m_IndexOffset + 2 - 1);
    }
    
    public void setRenderIf(Script aRenderIf) {
	m_RenderIf = aRenderIf;
	if (m_RenderIf != null) {
	    // Stamps the script with the render-if tag, the element name the SAX classes use for this
	    // property.
	    m_RenderIf.setTagName("render-if");
	}
    }
    
    protected Script m_OnRenderBegin;
	
    public Script getOnRenderBegin() {
		if (m_OnRenderBegin != null) {
		    return m_OnRenderBegin;
		}
		return (Script) getDefaultPropertyValue(m_IndexOffset + 3 - 1);
    }
    
    public void setOnRenderBegin(Script aOnRenderBegin) {
		m_OnRenderBegin = aOnRenderBegin;
		if (m_OnRenderBegin != null) {
		    m_OnRenderBegin.setTagName("on-render-begin");
		}
    }
    
    protected Script m_OnRenderEnd;
	
    public Script getOnRenderEnd() {
		if (m_OnRenderEnd != null) {
		    return m_OnRenderEnd;
		}
		return (Script) getDefaultPropertyValue(m_IndexOffset + 4 - 1);
    }
    
    public void setOnRenderEnd(Script aOnRenderEnd) {
		m_OnRenderEnd = aOnRenderEnd;
		if (m_OnRenderEnd != null) {
		    m_OnRenderEnd.setTagName("on-render-end");
		}
    }
    
	protected Boolean m_LockHandles;

	/**
	 * Falls back to the resolved default when unset; the result is unboxed, so that default must
	 * not be null.
	 */
	public boolean isLockHandles() {
		Boolean v = m_LockHandles;
		if (v == null) {
		    v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 1 - 1);
		}
		return v;
	}

	public void setLockHandles(boolean aLockHandles) {
		m_LockHandles = aLockHandles;
	}

	public void setLockHandles(Boolean aLockHandles) {
		m_LockHandles = aLockHandles;
	}
	
    /** Methods related to the properties through PropertyImplementor interface **/
	
    public void getPropertyNames(Set<Name> set) {
    	// Adds this class's four names first, then the inherited ones, into the caller's set.
    	set.addAll(Arrays.asList(m_PropertyNames));
		super.getPropertyNames(set);
    }
    
    public int getPropertyCount() {
		// The inherited count plus four, computed the same way as the offset this class takes from
		// StyledElement.getStaticPropertyCount.
		return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount() {
		return m_IndexOffset + m_PropertyNameStrings.length;
    }
    
    public int getPropertyIndex(String name) {
		// This class's table is searched first, and a hit at position x becomes x plus the offset.
		// For example, with an offset of 10, "RawModelElement.OnRenderBegin" is found at 2 and
		// yields 12; a miss defers to the superclass.
		int x = BeanUtil.indexOf(name, m_PropertyNameStrings);
		if (x < 0) {
		    return super.getPropertyIndex(name);
		}
		return x + m_IndexOffset;
    }
    
    public Property getProperty(Name name) {
		int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (x < 0) {
		    return super.getProperty(name);
		}
		int index = x + m_IndexOffset;
		return new Property(this, index);
    }
    
    public Name getPropertyName(int index) {
		// Indices below the offset belong to the superclass, and the rest subtract the offset to
		// index the local tables.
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
		// Any failure in the switch, such as a ClassCastException from a wrongly typed value or
		// the unknown-slot exception, is rethrown as IllegalArgumentException naming the value and
		// its class. The index in that message is already relative to the offset.
		if (index < m_IndexOffset) {
		    super.setPropertyValue(index, value);
		} else {
		    try {
			index -= m_IndexOffset;
			switch (index) {
				case 0: m_LockHandles = (Boolean) value; break;
				case 1: m_RenderIf = (Script) value; if (m_RenderIf != null) { m_RenderIf.setTagName("render-if"); } break;
				case 2: m_OnRenderBegin = (Script) value; if (m_OnRenderBegin != null) { m_OnRenderBegin.setTagName("on-render-begin"); } break;
				case 3: m_OnRenderEnd = (Script) value; if (m_OnRenderEnd != null) { m_OnRenderEnd.setTagName("on-render-end"); } break;
				default: throw new IllegalArgumentException("No such property index: " + index + " in " + this.getClass());
			}
		    } catch (Exception e) {
		    	throw new IllegalArgumentException("Error setting " + index + " with " + (value + "(" + (value == null ? null : value.getClass()) + ") : " + e));
		    }
		}
    }
    
    public Object getPropertyValue(Name name) {
		int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (x < 0) {
		    return super.getPropertyValue(name);
		}
		return getPropertyValue(m_IndexOffset + x);
    }
    
    public boolean isLocalPropertyValue(int index) {
		// True only for a stored local value; a value found in a style does not count.
		return getLocalPropertyValue(index) != null;
    }
    
    /**
     * Returns the raw field, null when unset, with none of the defaulting the public getters
     * apply.
     */
    protected Object getLocalPropertyValue(int index) {
		if (index < m_IndexOffset) {
		    return super.getLocalPropertyValue(index);
		} else {
		    switch (index-m_IndexOffset) {
		    	case 0: return m_LockHandles;
		    	case 1: return m_RenderIf;
		    	case 2: return m_OnRenderBegin;
		    	case 3: return m_OnRenderEnd;
		    	default: throw new IllegalArgumentException("No such property index " + index + " in " + this.getClass());
		    }
		}
    }

    protected Object getDefaultPropertyValue(int index) {
	// The first non-null value wins, in this order: the element's own style, then the parent's
	// value only when StyleManager marks the property inherited, then the report style named by
	// getDefaultStyle(), then DefaultStyle.current(). For example, RenderIf missing from the own
	// style and not inherited skips the parent and goes straight to the report style.
	if (index < m_IndexOffset) {
	    return super.getDefaultPropertyValue(index);
	}
	Object result = null;
	Name propertyName = m_PropertyNames[index-m_IndexOffset];

	if (m_Style != null) {
	    result = m_Style.getValue(propertyName);
	}
	if (result == null && StyleManager.isInherited(propertyName)) {
	    IStyledElement parent = getParentStyledElement();
	    if (parent != null) {
		result = parent.getPropertyValue(propertyName);
	    }
	}
	if (result == null) {
	    IResourceProvider resourceProvider = getResourceProvider();
	    if (resourceProvider != null) {
		IStyle style = resourceProvider.getStyle(getDefaultStyle());
		if (style != null) {
		    result = style.getValue(propertyName);
		}
	    }
	}
	if (result == null) {
	    result = DefaultStyle.current().getValue(propertyName);
	}
	return result;
    }
    
    /**
     * The order of these entries fixes relative slots 0 to 3, used by the switches and the offset
     * + k - 1 expressions; the type string at each position must match.
     */
    private static String[] m_PropertyNameStrings = new String[] {
			"RawModelElement.LockHandles".intern(),
			"RawModelElement.RenderIf".intern(),
			"RawModelElement.OnRenderBegin".intern(),
			"RawModelElement.OnRenderEnd".intern(),
		};
    
    private static String[] m_PropertyTypeStrings = new String[] {
			"Boolean",
			"Script",
			"Script",
			"Script",
		};
    
    /**
     * The number of properties inherited from StyledElement, so this class's indices start here.
     */
    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;
    
    static {
		// Runs once when the class loads; a failure is logged rather than propagated, so loading
		// the class still succeeds.
		try {
		    m_IndexOffset = StyledElement.getStaticPropertyCount();
	
		    int n = m_PropertyNameStrings.length;
	
		    m_PropertyNames = new Name[n];
		    m_PropertyTypes = new PropertyType[n];
	
		    for (int i = 0; i < n; ++i) {
		        m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
		        m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
		    }
		} catch (Throwable t) {
		    logError("Error in property initialization", t);
		}
    }
    
    public static int getIndexOffset() {
	return m_IndexOffset;
    }
    // End - PropertyImplementor implementation

    public abstract RawModelElement deepCopy();

    protected void copyInto(RawModelElement aCopy) {
	// Scripts are deep-copied because dispose tears them down per element; the Boolean is
	// immutable and can be shared.
	super.copyInto(aCopy);

	aCopy.m_LockHandles = m_LockHandles;
	
	if (m_RenderIf != null)
	    aCopy.m_RenderIf = m_RenderIf.deepCopy();

	if (m_OnRenderBegin != null)
	    aCopy.m_OnRenderBegin = m_OnRenderBegin.deepCopy();

	if (m_OnRenderEnd != null)
	    aCopy.m_OnRenderEnd = m_OnRenderEnd.deepCopy();

    }

}
