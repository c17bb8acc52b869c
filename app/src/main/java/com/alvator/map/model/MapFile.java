/*
 * A bean for a mapfile element. It holds colour, key, tooltip and datasource attributes, single
 * child beans (legend, title, metadata, security, map source), and lists of layers and parameters.
 * loaded() passes the load signal down the tree, and copyAttrs writes the attributes onto a JDOM
 * Element. deepCopy and copyInto clone the whole tree, while shallowCopy copies only the
 * attributes. Three further pieces of state sit beside the bean data: a dirty flag with its
 * listeners, a file timestamp that decides whether the cached copy is still current, and change
 * listeners that only the datasource setter notifies. setFileObject must run before isUpToDate,
 * and dispose ends the object's use.
 */
package com.alvator.map.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IAdaptable;
import com.alvator.arch.ICachedFile;
import com.alvator.arch.IDirtyState;
import com.alvator.arch.ISecurity;
import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.Metadata;
import com.alvator.report2.raw.model.Parameter;
import com.alvator.repository.RMLFileObject;
import com.alvator.sax.ChangeListener;
import com.alvator.sax.ChangeNotifier;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** 
 *  The java bean associated with the mapfile tag.
 */

public
class MapFile implements
    IBean,
    ChangeNotifier,
    IAdaptable,
    IDirtyState,
    ICachedFile
{
    /**
     * One logger is shared by all instances, and the static logging helpers below write through
     * it.
     */
    private static ElxLoggerJ 	m_Log = 
	ElxLoggerJ.getLogger(MapFile.class);
    /**
     * Within this class only loaded() sets this flag, and nothing here reads it or clears it, not
     * even dispose().
     */
    protected boolean                   m_IsLoaded;

    protected static void logError(String msg) {
        m_Log.error(msg);
    }
    protected static void logError(String msg, Throwable e) {
        m_Log.error(msg, e);
    }
    protected static void logInfo(String msg) {
        m_Log.info(msg);
    }

    /**
     * The answer does not depend on the method name: every name gives false.
     */
    public static boolean isHidden(String methodName) {
        return false;
    }


    
    /**
     * Gives default colours, a default coloring algorithm and new security, legend and title
     * children. Metadata and map source start out null.
     */
    public
    MapFile()
    {

    // Creating a Security here means getAdapter(ISecurity.class) returns a non-null object on a
    // fresh instance.
    m_Security = new Security();

    m_BackgroundColor = "LightSteelBlue";

    m_ForegroundColor = "White";

    m_LineColor = "Blue";

    // copyAttrs writes this value unchanged as the coloring-algorithm attribute, unless a setter
    // replaces it.
    m_ColoringAlgorithm = "gradient3(Red|Green|Blue)";
    m_Legend = new Legend();
    m_Title = new Title();
    }
    
    public String
    getTagName()
    {
        // Name of the element this bean stands for; copyAttrs supplies the attributes for such an
        // element.
        return "mapfile"; 
    }


    /**
     * Passes loaded() on to every child present, including each layer and parameter.
     */
    public void
    loaded()
    {
	// The flag is set before any child is told, so it is already true while the children run their
	// own loaded().
	m_IsLoaded = true;

        if(m_Legend != null)
            m_Legend.loaded();

        if(m_Title != null)
            m_Title.loaded();

        if(m_Metadata != null)
            m_Metadata.loaded();

        if(m_Security != null)
            m_Security.loaded();

        if(m_MapSource != null)
            m_MapSource.loaded();

        // The two lists are not null-checked the way the single children are, so calling loaded()
        // after dispose() throws NullPointerException here.
        for(IBean child : m_Layer) {
            child.loaded();
        }

        for(IBean child : m_Parameter) {
            child.loaded();
        }

    }

    /**
     * Disposes all children and then nulls the lists, so any later layer or parameter call throws
     * NullPointerException.
     */
    public void
    dispose()
    {
        // Each single child is disposed and then its field cleared, so later getters for these
        // children return null.
        if(m_Legend != null) {
            if(m_Legend != null) {
                m_Legend.dispose();
	    }
            
            m_Legend = null;
        }


        if(m_Title != null) {
            if(m_Title != null) {
                m_Title.dispose();
	    }
            
            m_Title = null;
        }


        if(m_Metadata != null) {
            if(m_Metadata != null) {
                m_Metadata.dispose();
	    }
            
            m_Metadata = null;
        }


        if(m_Security != null) {
            if(m_Security != null) {
                m_Security.dispose();
	    }
            
            m_Security = null;
        }


        if(m_MapSource != null) {
            if(m_MapSource != null) {
                m_MapSource.dispose();
	    }
            
            m_MapSource = null;
        }


        // Every field is checked before use, so a second call to dispose() finds everything null
        // and does not throw.
        if(m_Layer != null) {
            for(IBean child : m_Layer) {
                child.dispose();
            }
	}
        // The field is cleared even when it was already null, so after this line the list field is
        // always null.
        m_Layer = null;


        if(m_Parameter != null) {
            for(IBean child : m_Parameter) {
                child.dispose();
            }
	}
        m_Parameter = null;


    }

    /**
     * Writes the non-null string attributes. start-at-zero is always written as "Yes" or "No".
     */
    public void
    copyAttrs(Element e)
    {

        if(m_BackgroundColor != null) {
            e.setAttribute("background-color", 
                                          m_BackgroundColor);
	}


        if(m_ForegroundColor != null) {
            e.setAttribute("foreground-color", 
                                          m_ForegroundColor);
	}


        if(m_LineColor != null) {
            e.setAttribute("line-color", 
                                          m_LineColor);
	}


        if(m_ColoringAlgorithm != null) {
            e.setAttribute("coloring-algorithm", 
                                          m_ColoringAlgorithm);
	}

        // This attribute has no null case. With the default false from construction, the element
        // gets start-at-zero="No".
        e.setAttribute("start-at-zero", 
                                           m_StartAtZero ? "Yes" : "No");

        // A null attribute is left off the element rather than written as an empty value.
        if(m_MapKey != null) {
            e.setAttribute("map-key", 
                                          m_MapKey);
	}


        if(m_DSKey != null) {
            e.setAttribute("ds-key", 
                                          m_DSKey);
	}


        if(m_ToolTip != null) {
            e.setAttribute("tooltip", 
                                          m_ToolTip);
	}


        if(m_DataSource != null) {
            e.setAttribute("datasource", 
                                          m_DataSource);
	}


    }

    /**
     * Copies only the attributes. The child beans, lists, file object and listeners come from the
     * new instance's constructor.
     */
    public Object
    shallowCopy()
        throws InstantiationException, IllegalAccessException
    {
        // getClass() makes the copy the same runtime subclass as this object. It needs an
        // accessible no-argument constructor, and any failure comes back as the declared
        // exceptions.
        MapFile obj = (MapFile)getClass().newInstance();
        
        obj.m_BackgroundColor = m_BackgroundColor;
        obj.m_ForegroundColor = m_ForegroundColor;
        obj.m_LineColor = m_LineColor;
        obj.m_ColoringAlgorithm = m_ColoringAlgorithm;
        obj.m_StartAtZero = m_StartAtZero;
        obj.m_MapKey = m_MapKey;
        obj.m_DSKey = m_DSKey;
        obj.m_ToolTip = m_ToolTip;
        obj.m_DataSource = m_DataSource;


        return obj;
    }

	/**
	 * Only security, IAdaptable and IDirtyState are supported, and every other class gives null.
	 * The ISecurity result may itself be null after dispose().
	 */
	public <T> T getAdapter(Class<T> adapterClass) {
    	// Classes are compared with ==, so only these exact Class objects match. ICachedFile.class
    	// therefore gives null, even though this class implements it.
    	if (adapterClass == ISecurity.class)
    		return adapterClass.cast(m_Security);
		if (adapterClass == IAdaptable.class)
			return adapterClass.cast(this);
		if (adapterClass == IDirtyState.class)
			return adapterClass.cast(this);
    	return null;
    }

    private long m_LastModified;
    private RMLFileObject m_FileObject;

	/**
	 * Needs setFileObject to have been called first, otherwise m_FileObject is null. Any change in
	 * the timestamp, forward or back, makes the result false.
	 */
	@Override
	public boolean isUpToDate() {
		// The recorded time is compared for equality. For example, recorded 1000 and file now 1005
		// gives false, and so does file now 990.
		return m_LastModified == m_FileObject.lastModified();
	}

	/**
	 * Records the file's timestamp at this moment, and isUpToDate compares against that value.
	 */
	@Override
	public void setFileObject(RMLFileObject fileObject) {
		m_FileObject = fileObject;
		// The timestamp is read only at this point, so isUpToDate stays true until the file
		// changes after this call.
		m_LastModified = m_FileObject.lastModified(); 
	}

	@Override
	public RMLFileObject getFileObject() {
		return m_FileObject;
	}
        

    /**
     * Starts false, and only setDirty changes it.
     */
    private boolean m_IsDirty;
	@Override
	public boolean isDirty() {
		return m_IsDirty;
	}

	/**
	 * Listeners are told only when the value actually changes, so setting the same state again
	 * fires nothing.
	 */
	@Override
	public void setDirty(boolean value) {
		if (m_IsDirty != value) {
			m_IsDirty = value;
			// Listeners run in the order they were added, each receiving this object. A listener
			// that adds or removes dirty listeners during the callback changes the ArrayList
			// mid-loop, and the iterator then throws ConcurrentModificationException.
			for (Listener l : m_DirtyListeners) {
				l.dirtyStateChanged(this);
			}
		}
	}

	@Override
	public void addDirtyListener(Listener listener) {
		// ArrayList keeps duplicates, so a listener added twice is notified twice, and one removal
		// leaves the other copy in place.
		m_DirtyListeners.add(listener);
	}

	@Override
	public void removeDirtyListener(Listener listener) {
		m_DirtyListeners.remove(listener);
	}

	/**
	 * Initialised at its declaration, so the list exists before the constructor body runs and
	 * setDirty can be called at once.
	 */
	private List<Listener> m_DirtyListeners = new ArrayList<IDirtyState.Listener>();
	protected  Legend m_Legend;

    public Legend
    getLegend()
    {
        return m_Legend;
    }

    public void
    setLegend(Legend newLegend)
    {
        // The previous legend is replaced without being disposed, and no listener is told. The
        // other child setters below work the same way.
        m_Legend = newLegend;
    }

    protected  Title m_Title;

    public Title
    getTitle()
    {
        return m_Title;
    }

    public void
    setTitle(Title newTitle)
    {
        m_Title = newTitle;
    }

    protected  Metadata m_Metadata;

    public Metadata
    getMetadata()
    {
        return m_Metadata;
    }

    public void
    setMetadata(Metadata newMetadata)
    {
        m_Metadata = newMetadata;
    }

    protected  Security m_Security;

    public Security
    getSecurity()
    {
        return m_Security;
    }

    public void
    setSecurity(Security newSecurity)
    {
        m_Security = newSecurity;
    }

    protected  MapSource m_MapSource;

    public MapSource
    getMapSource()
    {
        return m_MapSource;
    }

    public void
    setMapSource(MapSource newMapSource)
    {
        m_MapSource = newMapSource;
    }

    public void
    addLayer(Layer child)
    {
        // After dispose() the list is null and every layer method throws NullPointerException.
        m_Layer.add(child);
    }

    public void
    addLayer(int index, Layer child)
    {
        // The index must be between 0 and getLayerCount() inclusive, or the list throws
        // IndexOutOfBoundsException.
        m_Layer.add(index, child);
    }

    public void
    addAllLayers(Collection<Layer> children)
    {
        m_Layer.addAll(children);
    }

    public int
    indexOfLayer(Layer child)
    {
        return m_Layer.indexOf(child);
    }

    public void
    removeLayer(Layer child)
    {
        // Removes only the first element equal to the argument; a child that is not in the list is
        // ignored.
        m_Layer.remove(child);
    }

    public void
    removeAllLayers(Collection children)
    {
        m_Layer.removeAll(children);
    }

    public void
    removeAllLayers()
    {
        m_Layer.clear();
    }

    public Layer
    getLayer(int index)
    {
        // Valid indexes run from 0 to getLayerCount() - 1.
        return m_Layer.get(index);
    }

    public int
    getLayerCount()
    {
        return m_Layer.size();
    }

    public Iterator<Layer>
    getLayerIterator()
    {
        return m_Layer.iterator();
    }

    /**
     * Returns the live list, so changes made through it affect this MapFile directly.
     */
    public List<Layer>
    getLayerList()
    {
        return m_Layer;
    }

    public void
    setLayerList(List<Layer> newLayer)
    {
        // The given list itself is stored, so this object and the caller share it. Passing null
        // makes every later layer call throw.
        m_Layer = newLayer;
    }

    public void
    addParameter(Parameter child)
    {
        m_Parameter.add(child);
    }

    public void
    addParameter(int index, Parameter child)
    {
        m_Parameter.add(index, child);
    }

    public void
    addAllParameters(Collection<Parameter> children)
    {
        m_Parameter.addAll(children);
    }

    public int
    indexOfParameter(Parameter child)
    {
        return m_Parameter.indexOf(child);
    }

    public void
    removeParameter(Parameter child)
    {
        m_Parameter.remove(child);
    }

    public void
    removeAllParameters(Collection children)
    {
        m_Parameter.removeAll(children);
    }

    public void
    removeAllParameters()
    {
        m_Parameter.clear();
    }

    public Parameter
    getParameter(int index)
    {
        return m_Parameter.get(index);
    }

    public int
    getParameterCount()
    {
        return m_Parameter.size();
    }

    public Iterator<Parameter>
    getParameterIterator()
    {
        return m_Parameter.iterator();
    }

    public List<Parameter>
    getParameterList()
    {
        // Like getLayerList, this hands out the list this object uses itself, not a copy.
        return m_Parameter;
    }

    public void
    setParameterList(List<Parameter> newParameter)
    {
        m_Parameter = newParameter;
    }

    protected  String m_BackgroundColor;

    public String
    getBackgroundColor()
    {
        return m_BackgroundColor;
    }

    public void
    setBackgroundColor(String newBackgroundColor)
    {
        m_BackgroundColor = newBackgroundColor;
        
    }

    protected  String m_ForegroundColor;

    public String
    getForegroundColor()
    {
        return m_ForegroundColor;
    }

    public void
    setForegroundColor(String newForegroundColor)
    {
        m_ForegroundColor = newForegroundColor;
        
    }

    protected  String m_LineColor;

    public String
    getLineColor()
    {
        return m_LineColor;
    }

    public void
    setLineColor(String newLineColor)
    {
        m_LineColor = newLineColor;
        
    }

    protected  String m_ColoringAlgorithm;

    public String
    getColoringAlgorithm()
    {
        return m_ColoringAlgorithm;
    }

    public void
    setColoringAlgorithm(String newColoringAlgorithm)
    {
        m_ColoringAlgorithm = newColoringAlgorithm;
        
    }

    protected  boolean m_StartAtZero;

    public boolean
    isStartAtZero()
    {
        return m_StartAtZero;
    }

    public void
    setStartAtZero(boolean newValue)
    {
        m_StartAtZero = newValue;
        
    }

    protected  String m_MapKey;

    public String
    getMapKey()
    {
        return m_MapKey;
    }

    public void
    setMapKey(String newMapKey)
    {
        m_MapKey = newMapKey;
        
    }

    protected  String m_DSKey;

    public String
    getDSKey()
    {
        return m_DSKey;
    }

    public void
    setDSKey(String newDSKey)
    {
        m_DSKey = newDSKey;
        
    }

    protected  String m_ToolTip;

    public String
    getToolTip()
    {
        return m_ToolTip;
    }

    public void
    setToolTip(String newToolTip)
    {
        m_ToolTip = newToolTip;
        
    }

    protected  String m_DataSource;

    public String
    getDataSource()
    {
        return m_DataSource;
    }

    /**
     * This is the only setter that fires a change notification. Other property changes reach no
     * ChangeListener.
     */
    public void
    setDataSource(String newDataSource)
    {
        m_DataSource = newDataSource;
        
	// The notification fires even when the new value equals the old one, and it carries the
	// property name MapFile.DataSource.
	notifyChanged("MapFile.DataSource");
    }

    /**
     * Both lists are created at declaration, so the add and get methods work straight after
     * construction.
     */
    protected List<Layer> m_Layer = new ArrayList<Layer>();

    protected List<Parameter> m_Parameter = new ArrayList<Parameter>();











    public MapFile
    deepCopy()
    {
        // This always builds a plain MapFile, unlike shallowCopy, which uses the runtime class. A
        // subclass can pass its own new instance to copyInto instead.
        MapFile obj = new MapFile();
        copyInto(obj);
        return obj;
    }

    /**
     * Gives the copy new layer and parameter lists filled with deep copies, so it shares no list
     * with this object. A null child here leaves the target with the one its constructor made.
     */
    protected void
    copyInto(MapFile obj)
    {
        obj.m_BackgroundColor = m_BackgroundColor;
        obj.m_ForegroundColor = m_ForegroundColor;
        obj.m_LineColor = m_LineColor;
        obj.m_ColoringAlgorithm = m_ColoringAlgorithm;
        obj.m_StartAtZero = m_StartAtZero;
        obj.m_MapKey = m_MapKey;
        obj.m_DSKey = m_DSKey;
        obj.m_ToolTip = m_ToolTip;
        obj.m_DataSource = m_DataSource;


        if(m_Legend != null) {
            // Each child makes its own copy through deepCopy, so edits to the copy's children do
            // not reach this object's children.
            obj.m_Legend = m_Legend.deepCopy();
	}


        if(m_Title != null) {
            obj.m_Title = m_Title.deepCopy();
	}


        if(m_Metadata != null) {
            obj.m_Metadata = m_Metadata.deepCopy();
	}


        if(m_Security != null) {
            obj.m_Security = m_Security.deepCopy();
	}


        if(m_MapSource != null) {
            obj.m_MapSource = m_MapSource.deepCopy();
	}


        // Replaces the list the target's constructor created, then fills it in the original order
        // through addLayer.
        obj.m_Layer = new ArrayList<Layer>();
        // Iterating a disposed source, whose lists are null, throws NullPointerException.
        for(Layer copyThis : m_Layer) {
            obj.addLayer(copyThis.deepCopy());
        }


        obj.m_Parameter = new ArrayList<Parameter>();
        for(Parameter copyThis : m_Parameter) {
            obj.addParameter(copyThis.deepCopy());
        }


    }

    /**
     * Created lazily and set back to null when emptied. As a HashSet it ignores a listener that is
     * added twice.
     */
    private Set<ChangeListener> m_ChangeListeners;

    public void
    addChangeListener(ChangeListener listener)
    {
        // The set is created on the first registration, so a bean with no listeners carries no
        // set.
        if(m_ChangeListeners == null) {
            m_ChangeListeners = new HashSet<ChangeListener>();
        }
        m_ChangeListeners.add(listener);
    }

    public void
    removeChangeListener(ChangeListener listener)
    {
        if(m_ChangeListeners == null) {
            return;
        }
        m_ChangeListeners.remove(listener);
        // Clearing the emptied set lets notifyChanged skip its loop through the null check.
        if(m_ChangeListeners.size() == 0) {
            m_ChangeListeners = null;
        }
    }

    public void
    notifyChanged(String propertyName)
    {
        if(m_ChangeListeners != null) {
            // HashSet iteration order is unspecified, so listeners must not depend on being called
            // in the order they were added. Adding or removing change listeners during the
            // callback throws ConcurrentModificationException.
            for(ChangeListener listener : m_ChangeListeners) {
                listener.beanChanged(this, propertyName);
            }
        }
    }








} // MapFile
