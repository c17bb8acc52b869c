/*
 * Abstract report element that holds raw child elements and adds a list of ruler marks, three URL
 * values and an on-layout script, each reachable both through typed getters and setters and
 * through an index-based property scheme. Indices below the parent's static property count go to
 * the superclass, and the four local ones follow in name-table order, so offset plus 0 to 3 map to
 * URL, description, target and script. A getter returns the local field when it is set, otherwise
 * a default resolved through styles and the owning section. Ruler-mark mutators notify registered
 * change listeners, and a nested Swing tree model exposes the element hierarchy and marks itself
 * dirty whenever it fires an event.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.DefaultStyle;
import com.alvator.property.IStyle;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.IChunkPanel;
import com.alvator.report2.raw.StyleManager;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.ChangeListener;
import com.alvator.sax.ChangeNotifier;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class Chunk extends RawElementHolder
    implements IBean, PropertyImplementor, ChangeNotifier, IChunk
{
    /**
     * Reports no attribute name as hidden; the argument is ignored.
     */
    public static boolean isHidden(final String attrName)
    {
        return false;
    }

    /**
     * Local on-layout script; null means getOnLayout falls back to the default chain. Both
     * setOnLayout and property slot offset+3 retag the script as on-layout when storing it.
     */
    protected Script   m_OnLayout;

    public Chunk()
    {
        // Every new chunk starts at height 1440.
        setHeight(1440);
    }

    public String getTagName()
    {
        return "chunk";
    }

    public void loaded()
    {
        // The superclass hook runs first, then the notification passes to the script, if any, and
        // to each ruler mark in list order.
        super.loaded();


        if(m_OnLayout != null)
            m_OnLayout.loaded();

        for(final IBean imgMap : m_RulerMark)
            imgMap.loaded();
    }

    public void dispose()
    {
        // Disposes the script and every ruler mark, then drops both references; afterwards the
        // mark list is null, so the ruler-mark methods must not be called on a disposed chunk.
        if(m_OnLayout != null)
        {
            if(m_OnLayout != null)
                m_OnLayout.dispose();

            m_OnLayout = null;
        }

        
        if(m_RulerMark != null)
        {
            final Iterator<RulerMark> it = m_RulerMark.iterator();
            while(it.hasNext())
            {
                final RulerMark b = it.next();
                b.dispose();
            }
        }
        m_RulerMark = null;
    }

    public void copyAttrs(final Element elm)
    {
        // Only values set locally are written, so defaults resolved through styles are not copied;
        // the superclass then adds its own attributes.
        if(m_URL != null)
            elm.setAttribute("url", m_URL);

        if(m_URLDescription != null)
            elm.setAttribute("url-description", m_URLDescription);

        if(m_URLTarget != null)
            elm.setAttribute("url-target", m_URLTarget);

        super.copyAttrs(elm);
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        // The transient section and panel references are carried over, so the copy resolves
        // inherited defaults and repaints through the same owners.
        final Chunk copy = (Chunk) super.shallowCopy();
        copy.m_Section = m_Section;
        copy.m_ChunkPanel = m_ChunkPanel;
        return copy;
    }

    /**
     * Repaints the body of the chunk panel, if there is one. <br>
     */
    public void repaint()
    {
        if(m_ChunkPanel != null)
            m_ChunkPanel.repaintBody();
    }
 
    public IStyledElement getParentStyledElement()
    {
        // The owning section is the style parent: inherited properties with no local or own-style
        // value are looked up there. This is null while the chunk has no section.
        return m_Section;
    }
 
    public void addRulerMark(final RulerMark b)
    {
        // Each ruler-mark mutation changes the list first and then fires Chunk.RulerMark to the
        // change listeners.
        m_RulerMark.add(b);
        notifyChanged("Chunk.RulerMark");
    }

    public void addRulerMark(final int i, final RulerMark b)
    {
        // Inserts at position i and shifts later marks one place to the right.
        m_RulerMark.add(i, b);
        notifyChanged("Chunk.RulerMark");
    }


    public void addAllRulerMarks(final Collection<RulerMark> collection)
    {
        m_RulerMark.addAll(collection);
        notifyChanged("Chunk.RulerMark");
    }


    public int indexOfRulerMark(final RulerMark b)
    {
        // Returns -1 when the mark is not in the list; nothing is fired.
        return m_RulerMark.indexOf(b);
    }

    public void removeRulerMark(final RulerMark b)
    {
        // Removes the first equal mark; the change is fired even when nothing was removed.
        m_RulerMark.remove(b);
        notifyChanged("Chunk.RulerMark");
    }

    public void removeAllRulerMarks(final Collection collection)
    {
        m_RulerMark.removeAll(collection);
        notifyChanged("Chunk.RulerMark");
    }

    public void removeAllRulerMarks()
    {
        m_RulerMark.clear();
        notifyChanged("Chunk.RulerMark");
    }

    public RulerMark getRulerMark(final int index)
    {
        return m_RulerMark.get(index);
    }

    public int getRulerMarkCount()
    {
        return m_RulerMark.size();
    }

    public Iterator<RulerMark> getRulerMarkIterator()
    {
        return m_RulerMark.iterator();
    }


    public List<RulerMark> getRulerMarkList()
    {
        // Returns the live list itself, so changes made through it are not reported to change
        // listeners.
        return m_RulerMark;
    }

    public void setRulerMarkList(final List<RulerMark> list)
    {
        // Stores the caller's list as the chunk's storage without copying it.
        m_RulerMark = list;
        notifyChanged("Chunk.RulerMark");
    }

    public Section getSection()
    {
        return m_Section;
    }

    public void setSection(final Section section)
    {
        // Plain assignment with no notification; the section also serves as style parent during
        // default resolution.
        m_Section = section;
    }

    public IChunkPanel getChunkPanel()
    {
        return m_ChunkPanel;
    }

    public void setChunkPanel(final IChunkPanel chunkPanel)
    {
        m_ChunkPanel = chunkPanel;
    }


    /* members */
    protected List<RulerMark> m_RulerMark = new ArrayList<RulerMark>();
    /**
     * Local URL values; null means unset, and the getters then fall back to defaults. The URL is
     * stored trimmed.
     */
    protected String m_URL;
    protected String m_URLDescription;
    protected String m_URLTarget;

    /**
     * Transient owner references; shallowCopy and copyInto share them with the copy rather than
     * rebuilding them.
     */
    protected transient Section m_Section;
    protected transient IChunkPanel m_ChunkPanel;


    /**
     * Created by the first listener and set back to null once the last one is removed, so null
     * means nobody is listening.
     */
    private Set<ChangeListener>  m_ChangeListeners ;

    
    public void addChangeListener(ChangeListener listener)
    {
        if (m_ChangeListeners == null)
            m_ChangeListeners = new HashSet<ChangeListener>();
        m_ChangeListeners.add (listener);
    }


    public void removeChangeListener(ChangeListener listener)
    {
        // Dropping the empty set lets notifyChanged return at once.
        if (m_ChangeListeners == null)
            return;
        m_ChangeListeners.remove (listener);
        if (m_ChangeListeners.size() == 0)
            m_ChangeListeners = null;
    }

    public void notifyChanged(String property)
    {
        // Calls each listener with this chunk and the property key; the order follows the HashSet
        // and is not fixed.
        if (m_ChangeListeners == null)
            return;

        Iterator<ChangeListener> iter = m_ChangeListeners.iterator();
        while (iter.hasNext())
        {
            ChangeListener listener = iter.next();
            listener.beanChanged (this, property);
        }
    }

    //
    // Simple implementation of TreeModel
    //
    public MyTreeModel getTreeModel()
    {
        return m_TreeModel;
    }

    /**
     * One model per chunk, rooted at the chunk itself.
     */
    private MyTreeModel m_TreeModel = new MyTreeModel(this);

    /**
     * Read-only TreeModel over IRawElementHolder nodes: holders are branches and any other node is
     * a leaf. The model keeps no copy of the tree, so callers change the elements first and then
     * call a public fire method, which sets the dirty flag and broadcasts the event.
     */
    public static class MyTreeModel implements TreeModel
    {

        /**
         * Constructs a MyTreeModel with the specified root node.
         */
        public MyTreeModel(final Object root)
        {
            m_Root = root;
        }

        public boolean isDirty()
        {
            // True once any event has been fired; only setDirty clears it.
            return m_IsDirty;
        }

        public void setDirty(final boolean isDirty)
        {
            m_IsDirty = isDirty;
        }

        // TreeModel Implementation

        public synchronized void addTreeModelListener(final TreeModelListener l)
        {
            // Listeners are kept in a list, so one added twice is notified twice.
            m_Listeners.add(l);
        }

        public synchronized void removeTreeModelListener(final TreeModelListener l)
        {
            m_Listeners.remove(l);
        }

        public Object getChild(final Object parent, final int index)
        {
            // Treats parent as a holder, which getChildCount confirms for any node it reports
            // children for.
            return ((IRawElementHolder) parent).getRawElement(index);
        }

        public int getChildCount(final Object parent)
        {
            // Non-holders report zero children, which matches isLeaf.
            if(!(parent instanceof IRawElementHolder))
                return 0;
            return ((IRawElementHolder) parent).getRawElementCount();
        }

        public int getIndexOfChild(final Object parent, final Object child)
        {
            // Returns -1 for a null parent or for a child that is not a RawModelElement.
            if(!(child instanceof RawModelElement) || parent == null)
                return -1;
            return ((IRawElementHolder) parent).indexOfRawElement((RawModelElement) child);
        }

        public Object getRoot()
        {
            return m_Root;
        }

        public boolean isLeaf(final Object node)
        {
            return !(node instanceof IRawElementHolder);
        }

        public void valueForPathChanged(final TreePath path, final Object newValue)
        {
            // Not really applicable
        }

        // My extensions

        public TreePath getTreePath(final RawModelElement elm)
        {
            // Walks getParent until it returns null and inserts each ancestor at the front, so the
            // array reads top ancestor first, then down to elm; for elm inside a holder inside the
            // chunk this gives chunk, holder, elm.
            final List lst = new ArrayList();
            lst.add(0, elm);
            IRawElementHolder parent = elm.getParent();
            while(parent != null)
            {
                lst.add(0, parent);
                parent = parent.getParent();
            }
            final Object []objArr = new Object[lst.size()];
            lst.toArray(objArr);
            return new TreePath(objArr);
        }

        public void fireInsertedEvent(final TreePath parentPath, final int []changed, final Object []objChanged)
        {
            // Every fire overload marks the model dirty before notifying, even when no listener is
            // registered.
            m_IsDirty = true;
            fireInsertedEvent(new TreeModelEvent(this, parentPath, changed, objChanged));
        }

        public void fireRemovedEvent(final TreePath parentPath, final int []changed, final Object []objChanged)
        {
            m_IsDirty = true;
            fireRemovedEvent(new TreeModelEvent(this, parentPath, changed, objChanged));
        }

        public void fireChangedEvent(final TreePath parentPath, final int []changed, final Object []objChanged)
        {
            m_IsDirty = true;
            fireChangedEvent(new TreeModelEvent(this, parentPath, changed, objChanged));
        }

        public void fireInsertedEvent(final TreePath parentPath)
        {
            // Path-only events carry no child indices, only the affected parent path.
            m_IsDirty = true;
            fireInsertedEvent(new TreeModelEvent(this, parentPath));
        }

        public void fireRemovedEvent(final TreePath parentPath)
        {
            m_IsDirty = true;
            fireRemovedEvent(new TreeModelEvent(this, parentPath));
        }

        public void fireChangedEvent(final TreePath parentPath)
        {
            m_IsDirty = true;
            fireChangedEvent(new TreeModelEvent(this, parentPath));
        }

        public void fireStructureChangedEvent(final TreePath parentPath)
        {
            m_IsDirty = true;
            fireStructureChangedEvent(new TreeModelEvent(this, parentPath));
        }

        // Implementation methods
        private void fireInsertedEvent(final TreeModelEvent event)
        {
            // Listeners are notified in registration order.
            final Iterator<TreeModelListener> it = m_Listeners.iterator();
            while(it.hasNext())
            {
                final TreeModelListener tml = it.next();
                tml.treeNodesInserted(event);
            }
        }

        private void fireRemovedEvent(final TreeModelEvent event)
        {
            final Iterator<TreeModelListener> it = m_Listeners.iterator();
            while(it.hasNext())
            {
                final TreeModelListener tml = it.next();
                tml.treeNodesRemoved(event);
            }
        }

        private void fireChangedEvent(final TreeModelEvent event)
        {
            final Iterator<TreeModelListener> it = m_Listeners.iterator();
            while(it.hasNext())
            {
                final TreeModelListener tml = it.next();
                tml.treeNodesChanged(event);
            }
        }

        private void fireStructureChangedEvent(final TreeModelEvent event)
        {
            final Iterator<TreeModelListener> it = m_Listeners.iterator();
            while(it.hasNext())
            {
                final TreeModelListener tml = it.next();
                tml.treeStructureChanged(event);
            }
        }

        private List<TreeModelListener> m_Listeners = new ArrayList<TreeModelListener>();
        /**
         * Set by every fire method; cleared only through setDirty.
         */
        private boolean m_IsDirty;
        private Object m_Root;
    }


    // ---------------------------------- PROPERTIES -----------------------------

    /**
     * cacheProperties. Stores the default value of every property that has
     * no local value.
     */
    public void cacheProperties()
    {
        // For every index, inherited ones included, a property with no local value gets its
        // currently resolved default stored as a local value. Writing goes through
        // setPropertyValue, so the URL is trimmed and the script retagged. A default that resolves
        // to null leaves the property unset.
        int i=getPropertyCount();
        for (int j = 0; j < i; j++)
        {
            if (getLocalPropertyValue(j)==null)
                setPropertyValue(j, getDefaultPropertyValue(j));
        }
    }

    public Script getOnLayout()
    {
        if(m_OnLayout != null)
            return m_OnLayout;
        // offset + 4 - 1 is slot offset+3, the on-layout entry; the URL getters below use slots
        // offset+0 to offset+2 the same way.
        return (Script) getDefaultPropertyValue(m_IndexOffset + 4 -1);
    }

    public void setOnLayout(final Script val)
    {
        m_OnLayout = val;
        if(m_OnLayout != null)
            m_OnLayout.setTagName("on-layout");
    }

    public String getURL()
    {
        if(m_URL != null)
            return m_URL;
        return (String) getDefaultPropertyValue(m_IndexOffset + 1 -1);
    }

    public void setURL(final String val)
    {
        // Trims surrounding whitespace, so " a.html " becomes "a.html"; null stays null and means
        // unset.
        m_URL = val;
        if(m_URL != null)
            m_URL= m_URL.trim();
    }

    public String getURLDescription()
    {
        if(m_URLDescription != null)
            return m_URLDescription;
        return (String) getDefaultPropertyValue(m_IndexOffset + 2 -1);
    }

    public void setURLDescription(final String val)
    {
        m_URLDescription = val;
    }

    public String getURLTarget()
    {
        if(m_URLTarget != null)
            return m_URLTarget;
        return (String) getDefaultPropertyValue(m_IndexOffset + 3 -1);
    }

    public void setURLTarget(final String val)
    {
        m_URLTarget = val;
    }

    public void getPropertyNames(final Set<Name> set)
    {
        // Adds this class's four names, then lets the superclass add its own to the same set.
        set.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(set);
    }

    public int getPropertyCount()
    {
        // Total across the hierarchy: the parent's static count plus four, so 10 + 4 = 14 when the
        // parent reports 10.
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount()
    {
        // Same value as getPropertyCount, available without an instance.
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public int getPropertyIndex(final String key)
    {
        // Local names are checked first: a hit at table position 2 returns offset+2, and a miss
        // defers to the superclass.
        final int ndx = BeanUtil.indexOf(key, m_PropertyNameStrings);
        if(ndx < 0)
        {
            return super.getPropertyIndex(key);
        }
        return ndx + m_IndexOffset;
    }

    public Property getProperty(final Name key)
    {
        final int _ndx = BeanUtil.indexOf(key.getName(), m_PropertyNameStrings);
        if(_ndx < 0)
            return super.getProperty(key);
        final int ndx = _ndx + m_IndexOffset;
        // A new Property bound to this chunk and the absolute index is made on each call.
        return new Property(this, ndx);
    }

    public Name getPropertyName(final int ndx)
    {
        if(ndx < m_IndexOffset)
            return super.getPropertyName(ndx);
        // There is no upper bound check: an index at or above offset+4 throws
        // ArrayIndexOutOfBoundsException.
        return m_PropertyNames[ndx - m_IndexOffset];
    }

    public PropertyType getPropertyType(final int ndx)
    {
        if(ndx < m_IndexOffset)
            return super.getPropertyType(ndx);
        return m_PropertyTypes[ndx - m_IndexOffset];
    }

    /**
     * Indices below the offset belong to the parent. Any exception, including a ClassCastException
     * from a wrong value type, is rethrown as IllegalArgumentException; a null value in that path
     * is reported without a class.
     */
    public void setPropertyValue(final int ndx, final Object value)
    {
        if(ndx < m_IndexOffset)
        {
            super.setPropertyValue(ndx, value);
            return;
        }
        try
        {
            // Cases follow the order of m_PropertyNameStrings; cases 0 and 3 repeat the trimming
            // and retagging done by setURL and setOnLayout.
            switch(ndx - m_IndexOffset)
            {
                case 0:
                    m_URL = (String) value;
                    if(m_URL != null)
                        m_URL= m_URL.trim();
                    break;
                case 1:
                    m_URLDescription = (String) value;
                    break;
                case 2:
                    m_URLTarget = (String) value;
                    break;
                case 3:
                    m_OnLayout = (Script) value;
                    if(m_OnLayout != null)
                        m_OnLayout.setTagName("on-layout");
                    break;
                // This exception is caught just below and wrapped again in a second
                // IllegalArgumentException.
                default : throw new IllegalArgumentException("No such property index: " + (ndx - m_IndexOffset) + " in " + getClass());
            }
        }
        catch(Exception ex)
        {
            throw new IllegalArgumentException("Error setting " + (ndx - m_IndexOffset) + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + ex);
        }
    }

    public Object getPropertyValue(final Name key)
    {
        // Maps the name to an absolute index and reads through the inherited
        // getPropertyValue(int); unknown names go to the superclass lookup.
        final int ndx = BeanUtil.indexOf(key.getName(), m_PropertyNameStrings);
        if(ndx < 0)
        {
            return super.getPropertyValue(key);
        }
        return getPropertyValue(m_IndexOffset + ndx);
    }

    public boolean isLocalPropertyValue(final int ndx)
    {
        // A property counts as local only when its stored value is non-null, so setting null
        // returns it to the default chain.
        return getLocalPropertyValue(ndx) != null;
    }

    protected Object getLocalPropertyValue(final int ndx)
    {
        if(ndx < m_IndexOffset)
            return super.getLocalPropertyValue(ndx);

        // Returns the raw field without any defaults; ChunkSAXOut relies on this to write only
        // explicitly set values.
        switch(ndx - m_IndexOffset)
        {
            case 0:
                return m_URL;
            case 1:
                return m_URLDescription;
            case 2:
                return m_URLTarget;
            case 3:
                return m_OnLayout;
            default : throw new IllegalArgumentException("No such property index " + (ndx - m_IndexOffset) + " in " + getClass());
        }
    }

    protected Object getDefaultPropertyValue(final int ndx)
    {
        if(ndx < m_IndexOffset)
        {
            return super.getDefaultPropertyValue(ndx);
        }
        // Tries in turn the chunk's own style, then the parent styled element for names
        // StyleManager marks as inherited, then the resource provider's style for
        // getDefaultStyle(), and last DefaultStyle.current(). The first non-null value wins, and
        // null comes back only if all four give null.
        Object retVal=null;
        final Name propName=m_PropertyNames[ndx - m_IndexOffset];

        // Get local default
        if (m_Style != null)
            retVal = m_Style.getValue(propName);

        if(retVal == null && StyleManager.isInherited(propName))
        {
            final IStyledElement parent=getParentStyledElement();
            if(parent != null)
                retVal=parent.getPropertyValue(propName);
        }

        // Get default from resource Provider
        if(retVal == null)
        {
            final IResourceProvider provider = getResourceProvider();
            if(provider != null)
            {
                final IStyle style = provider.getStyle(getDefaultStyle());
                if(style != null)
                    retVal = style.getValue(propName);
            }
        }

        // Get general default
        if(retVal == null)
        {
            retVal = DefaultStyle.current().getValue(propName);
        }
        return retVal;
    }

    /**
     * The order fixes each local index: 0 URL, 1 description, 2 target, 3 on-layout script. It
     * must match the switch cases here and the offset arithmetic in ChunkSAXOut.
     */
    private static String[] m_PropertyNameStrings = {
            "Common.URL".intern(),
            "Common.URLDescription".intern(),
            "Common.URLTarget".intern(),
            "Chunk.OnLayout".intern()};

    /**
     * Parallel to the name table: entry i is the type of name i.
     */
    private static String[] m_PropertyTypeStrings = {
            "String",
            "String",
            "Choice.URLTarget",
            "Script"};

    /**
     * The parent's static property count; local index i has absolute index m_IndexOffset + i.
     */
    private static int m_IndexOffset;
    private static Name m_PropertyNames[];
    private static PropertyType m_PropertyTypes[];

    static
    {
        try
        {
            // Reads the parent's count when this class initializes. Any failure is only logged,
            // and the name and type tables may then be null or partly filled.
            m_IndexOffset = RawElementHolder.getStaticPropertyCount();
            final int len = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[len];
            m_PropertyTypes = new PropertyType[len];
            for(int i = 0; i < len; i++)
            {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        }
        catch(final Throwable e)
        {
            logError("Error in property initialization", e);
        }
    }

    public static int getIndexOffset()
    {
        // Public so ChunkSAXOut can address the local properties by absolute index.
        return m_IndexOffset;
    }


    // end property section

    public abstract Chunk deepCopy();

    protected void copyInto(final Chunk elm)
    {
        // Strings and owner references are shared, while the script and each ruler mark are
        // deep-copied. Each mark goes in through addRulerMark, so every add fires a change on the
        // copy.
        super.copyInto(elm);
        elm.m_URL = m_URL;
        elm.m_URLDescription = m_URLDescription;
        elm.m_URLTarget = m_URLTarget;
        elm.m_Section = m_Section;
        elm.m_ChunkPanel = m_ChunkPanel;

        if(m_OnLayout!=null)
            elm.m_OnLayout=m_OnLayout.deepCopy();

        // A fresh list, so the copy never shares its mark list with this chunk.
        elm.m_RulerMark = new ArrayList<RulerMark>();
        for(final RulerMark rulerMark: m_RulerMark)
        {
            elm.addRulerMark(rulerMark.deepCopy());
        }
    }
}
