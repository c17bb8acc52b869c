package com.alvator.report2.logical.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.Parameter;
import com.alvator.report2.raw.model.RenderDetails;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
* A static representation of a report after it has been designed.
*/
public class LogicalReport implements IBean
{
	/**
	 * Shared by every instance; the static logError/logInfo helpers and LogicalReportSAX all write
	 * through this logger.
	 */
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LogicalReport.class);
																			// Log
	protected boolean m_IsLoaded;

	/**
	* Convenience method to wrap up logging
	* @param message Description of the error
	*/
	protected static void logError(String message)
	{
		m_Log.error(message);
	}

	/**
	* Convenience method to wrap up logging
	* @param message Description of the error
	* @param cause Throwable that caused the error
	*/
	protected static void logError(String message, Throwable cause)
	{
		m_Log.error(message, cause);
	}

	/**
	* Convenience method to wrap up logging
	* @param message Debugging information
	*/
	protected static void logInfo(String message)
	{
		m_Log.info(message);
	}

	public static boolean isHidden(String context)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.alvator.sax.IBean#getTagName()
	 */
	public String getTagName()
	{
		return "report";
	}

	/* (non-Javadoc)
	 * @see com.alvator.sax.IBean#loaded()
	 */
	public void loaded()
	{
		// The flag is set before the children are notified, so a child that reads it back during
		// its own loaded() sees true. The collections are not null-checked here, so this must not
		// run after dispose().
		m_IsLoaded = true;
		for (IBean b : m_PageSetup.values())
			b.loaded();
		for (IBean b : m_Parameter.values())
			b.loaded();
		for (IBean b : m_PageSequence)
			b.loaded();
	}

	/* (non-Javadoc)
	 * @see com.alvator.sax.IBean#dispose()
	 */
	public void dispose()
	{
		// Each collection is null-checked, so calling dispose() twice is harmless. After this,
		// nearly every accessor and add/remove method throws NullPointerException until the
		// setters install new collections.
		if (m_PageSetup != null)
			for (IBean b : m_PageSetup.values())
				b.dispose();
		m_PageSetup = null;
		if (m_Parameter != null)
			for (IBean b : m_Parameter.values())
				b.dispose();
		m_Parameter = null;
		if (m_PageSequence != null)
			for (IBean b : m_PageSequence)
				b.dispose();
		m_PageSequence = null;
	}

	/**
	* Copies the attributes of this LogicalReport onto the given element
	* @param e Target element
	*/
	public void copyAttrs(Element e)
	{
		if (m_Phase != null)
			e.setAttribute("Phase", m_Phase);
		if (m_Caption != null)
			e.setAttribute("Caption", m_Caption);
		if (m_ModelName != null)
			e.setAttribute("Model_Name", m_ModelName);
		if (m_Name != null)
			e.setAttribute("Name", m_Name);
		if (m_Locale != null)
			e.setAttribute("Locale", m_Locale.toString());
		if (m_RecordSource != null)
			e.setAttribute("Record_Source", m_RecordSource);
		if (m_PageHeaderFlags != null)
			e.setAttribute("Page_Header", m_PageHeaderFlags);
		if (m_PageFooterFlags != null)
			e.setAttribute("Page_Footer", m_PageFooterFlags);
		// Width and RecordCount are primitives, so they are always written, even when they are 0.
		e.setAttribute("Width", Integer.toString(m_Width));
		e.setAttribute("RecordCount", Integer.toString(m_RecordCount));
		if (m_XmlBase != null)
			e.setAttribute("base", m_XmlBase, Namespace.XML_NAMESPACE);
	}

	/**
	* Creates a copy of this LogicalReport's attributes without its children
	* @return Shallow copy of this LogicalReport
	*/
	public Object shallowCopy()
			throws InstantiationException, IllegalAccessException
	{
		// Uses the runtime class, so a subclass gets an instance of its own type. Its child
		// collections are the empty ones made by the constructor, and RenderDetails are not
		// carried over.
		LogicalReport r = (LogicalReport) getClass().newInstance();
		
		r.m_Phase = m_Phase;
		r.m_Caption = m_Caption;
		r.m_ModelName = m_ModelName;
		r.m_Name = m_Name;
		r.m_Locale = m_Locale;
		r.m_RecordSource = m_RecordSource;
		r.m_PageHeaderFlags = m_PageHeaderFlags;
		r.m_PageFooterFlags = m_PageFooterFlags;
		r.m_Width = m_Width;
		r.m_RecordCount = m_RecordCount;
		r.m_XmlBase = m_XmlBase;
		return r;
	}
	
	/**
	 * The RenderDetails are not persisted.
	 * 
	 * @param renderDetails Map of RenderDetails keyed by name
	 */
	public void setRenderDetailsMap(Map renderDetails)
	{
		// The caller's map is stored by reference. It stays null until this is called.
		m_RenderDetails = renderDetails;
	}
	
	public RenderDetails getRenderDetails(String model)
	{
		// Throws NullPointerException if setRenderDetailsMap has not been called. Returns null for
		// an unknown model.
		return (RenderDetails) m_RenderDetails.get(model);
	}

	/**
	* Adds a PageSetup to the LogicalReport
	* @param pageSetup PageSetup to be added
	*/
	public void addPageSetup(PageSetup pageSetup)
	{
		// Keyed by name, so adding a second PageSetup with the same name replaces the first.
		// Iteration order follows HashMap, not the order in which setups were added.
		String k = pageSetup.getName();
		m_PageSetup.put(k, pageSetup);
	}

	/**
	* Removes a PageSetup from the LogicalReport
	* @param pageSetup PageSetup to be removed
	*/
	public void removePageSetup(PageSetup pageSetup)
	{
		String k = pageSetup.getName();
		// Removes whatever entry has this name, even if it is a different PageSetup instance.
		m_PageSetup.remove(k);
	}

	/**
	* Retrieves a PageSetup by name
	* @param id Name of the desired PageSetup
	* @return PageSetup with the given name
	*/
	public PageSetup getPageSetup(String id)
	{
		return m_PageSetup.get(id);
	}

	/**
	* Retrieves an Iterator over the collection of PageSetups
	* @return Iterator over the collection of PageSetups
	*/
	public Iterator<PageSetup> getPageSetupIterator()
	{
		return m_PageSetup.values().iterator();
	}

	/**
	* Retrieves the count of PageSetups
	* @return Count of PageSetups
	*/
	public int getPageSetupCount()
	{
		return m_PageSetup.size();
	}

	/**
	* Retrieves the Map&#60;String,PageSetup&#62; of PageSetups
	* @return The Map&#60;String,PageSetup&#62; of PageSetups
	*/
	public Map<String,PageSetup> getPageSetupMap()
	{
		// Returns the live map, so changes made through it change this report.
		return m_PageSetup;
	}

	/**
	* Sets the Map&#60;String,PageSetup&#62; of PageSetups
	* @param map Map&#60;String,PageSetup&#62; of PageSetups
	*/
	public void setPageSetupMap(Map<String,PageSetup> map)
	{
		m_PageSetup = map;
	}

	/**
	* Adds a Parameter to the LogicalReport
	* @param parameter Parameter to be added
	*/
	public void addParameter(Parameter parameter)
	{
		// Keyed by getKey(); a duplicate key replaces the earlier Parameter.
		String k = parameter.getKey();
		m_Parameter.put(k, parameter);
	}

	/**
	* Removes a Parameter from the LogicalReport
	* @param parameter Parameter to be removed
	*/
	public void removeParameter(Parameter parameter)
	{
		String k = parameter.getKey();
		m_Parameter.remove(k);
	}

	/**
	* Retrieves a Parameter by key
	* @param id Key of the desired Parameter
	* @return Parameter with the given key
	*/
	public Parameter getParameter(String id)
	{
		return m_Parameter.get(id);
	}

	/**
	* Retrieves an Iterator over the collection of Parameters
	* @return Iterator over the collection of Parameters
	*/
	public Iterator<Parameter> getParameterIterator()
	{
		return m_Parameter.values().iterator();
	}

	/**
	* Retrieves the count of Parameters
	* @return Count of Parameters
	*/
	public int getParameterCount()
	{
		return m_Parameter.size();
	}

	/**
	* Retrieves the Map&#60;String,Parameter&#62; of Parameters
	* @return The Map&#60;String,Parameter&#62; of Parameters
	*/
	public Map<String,Parameter> getParameterMap()
	{
		return m_Parameter;
	}

	/**
	* Sets the Map&#60;String,Parameter&#62; of Parameters
	* @param map Map&#60;String,Parameter&#62; of Parameters
	*/
	public void setParameterMap(Map<String,Parameter> map)
	{
		m_Parameter = map;
	}

	/**
	* Adds a PageSequence to the LogicalReport
	* @param pageSequence PageSequence to be added
	*/
	public void addPageSequence(PageSequence pageSequence)
	{
		m_PageSequence.add(pageSequence);
	}

	/**
	* Adds a PageSequence to the LogicalReport
	* @param i specifies placement in the List&#60;PageSequence&#62;
	* @param pageSequence PageSequence to be added
	*/
	public void addPageSequence(int i, PageSequence pageSequence)
	{
		m_PageSequence.add(i, pageSequence);
	}

	/**
	* Adds a Collection of PageSequences to the LogicalReport
	* @param pageSequence PageSequences to be added
	*/
	public void addAllPageSequences(Collection<PageSequence> pageSequence)
	{
		m_PageSequence.addAll(pageSequence);
	}

	/**
	* Provides position of a particular PageSequence
	* i.e. index in the List&#60;PageSequence&#62;
	* @param pageSequence desired PageSequence
	*/
	public int indexOfPageSequence(PageSequence pageSequence)
	{
		return m_PageSequence.indexOf(pageSequence);
	}

	/**
	* Removes a PageSequence from the LogicalReport
	* @param pageSequence PageSequence to be removed
	*/
	public void removePageSequence(PageSequence pageSequence)
	{
		m_PageSequence.remove(pageSequence);
	}

	/**
	* Removes a Collection of PageSequences from the LogicalReport
	* @param pageSequence Collection of PageSequences to be removed
	*/
	public void removeAllPageSequences(Collection pageSequence)
	{
		m_PageSequence.removeAll(pageSequence);
	}

	/**
	* Removes all PageSequence from the LogicalReport
	*/
	public void removeAllPageSequences()
	{
		m_PageSequence.clear();
	}

	/**
	* Retrieves the PageSequence at the given index
	* @param i desired index
	*/
	public PageSequence getPageSequence(int i)
	{
		return m_PageSequence.get(i);
	}

	/**
	* Retrieves the count of PageSequences
	* @return Count of PageSequences
	*/
	public int getPageSequenceCount()
	{
		return m_PageSequence.size();
	}

	/**
	* Retrieves an Iterator over the PageSequences
	* @return Iterator over the PageSequences
	*/
	public Iterator<PageSequence> getPageSequenceIterator()
	{
		return m_PageSequence.iterator();
	}

	/**
	* Retrieves the List&#60;PageSequence&#62;
	* @return The List&#60;PageSequence&#62;
	*/
	public List<PageSequence> getPageSequenceList()
	{
		// Returns the live list, not a copy.
		return m_PageSequence;
	}

	/**
	* Sets the List&#60;PageSequence&#62;
	* @param list List&#60;PageSequence&#62;
	*/
	public void setPageSequenceList(List<PageSequence> list)
	{
		m_PageSequence = list;
	}

	/**
	* Retrieves the phase in which this Report was created
	* @return Phase in which this Report was created
	*/
	public String getPhase()
	{
		return m_Phase;
	}

	/**
	* Sets the phase in which this Report was created
	* @param s Phase in which this Report was created
	*/
	public void setPhase(String s)
	{
		m_Phase = s;
	}

	/**
	* Retrieves the caption of this Report
	* @return Caption of this Report
	*/
	public String getCaption()
	{
		return m_Caption;
	}

	/**
	* Sets the caption of this Report
	* @param s Caption of this Report
	*/
	public void setCaption(String s)
	{
		m_Caption = s;
	}

	/**
	* Retrieves the model's name
	* @return Model's name
	*/
	public String getModelName()
	{
		return m_ModelName;
	}

	/**
	* Sets the model's name
	* @param s Model's name
	*/
	public void setModelName(String s)
	{
		m_ModelName = s;
	}

	/**
	* Retrieves the name of this Report
	* @return Name of this Report
	*/
	public String getName()
	{
		return m_Name;
	}

	/**
	* Sets the name of this Report
	* @param s Name of this Report
	*/
	public void setName(String s)
	{
		m_Name = s;
	}

	/**
	* Retrieves the Locale of this Report
	* @return Locale of this Report
	*/
	public Locale getLocale()
	{
		return m_Locale;
	}

	/**
	* Sets the Locale of this Report
	* @param locale Locale of this Report
	*/
	public void setLocale(Locale locale)
	{
		m_Locale = locale;
	}

	/**
	* Retrieves the Record Source of this Report
	* @return Record Source of this Report
	*/
	public String getRecordSource()
	{
		return m_RecordSource;
	}

	/**
	* Sets the Record Source of this Report
	* @param s Record Source of this Report
	*/
	public void setRecordSource(String s)
	{
		m_RecordSource = s;
	}

	/**
	* Retrieves the page header flags
	* @return The page header flags
	*/
	public String getPageHeaderFlags()
	{
		return m_PageHeaderFlags;
	}

	/**
	* Sets the page header flags
	* @param s Page header flags
	*/
	public void setPageHeaderFlags(String s)
	{
		m_PageHeaderFlags = s;
	}

	/**
	* Retrieves the page footer flags
	* @return The page footer flags
	*/
	public String getPageFooterFlags()
	{
		return m_PageFooterFlags;
	}

	/**
	* Sets the page footer flags
	* @param s Page footer flags
	*/
	public void setPageFooterFlags(String s)
	{
		m_PageFooterFlags = s;
	}

	/**
	* Retrieves the default width of this Report
	* @return Default width of this Report
	*/
	public int getWidth()
	{
		return m_Width;
	}

	/**
	* Sets the default width of this Report
	* @param i Default width of this Report
	*/
	public void setWidth(int i)
	{
		m_Width = i;
	}

	/**
	* Retrieves the number of records in the report.
	* @return The number of records in the report
	*/
	public int getRecordCount()
	{
		return m_RecordCount;
	}

	/**
	* Sets the number of records in the report
	* @param i The number of records in the report
	*/
	public void setRecordCount(int i)
	{
		m_RecordCount = i;
	}

	/**
	* Retrieves the path of relative references in this Report
	* @return Path of relative references in this Report
	*/
	public String getXmlBase()
	{
		return m_XmlBase;
	}

	/**
	* Sets the path of relative references in this Report
	* @param s Path of relative references in this Report
	*/
	public void setXmlBase(String s)
	{
		m_XmlBase = s;
	}

	protected Map<String,PageSetup> m_PageSetup;				// PageSetup
	protected Map<String,Parameter> m_Parameter;				// Parameter
	protected List<PageSequence> m_PageSequence;				// PageSequence
	protected String m_Phase;									// Phase
	protected String m_Caption;									// Caption
	protected String m_ModelName;								// Model_Name
	protected String m_Name;									// Name
	protected Locale m_Locale;									// Locale
	protected String m_RecordSource;							// Record_Source
	protected String m_PageHeaderFlags;							// Page_Header
	protected String m_PageFooterFlags;							// Page_Footer
	protected int m_Width;										// Width
	protected int m_RecordCount;								// RecordCount
	protected String m_XmlBase;									// base
	private Map m_RenderDetails;
	
	/**
	* Constructs an empty, partially-instantiated LogicalReport with no children
	*/
	public LogicalReport()
	{
		// These collections start empty rather than null, so add methods work straight after
		// construction.
		m_PageSetup = new java.util.HashMap<String,PageSetup>();
		m_Parameter = new java.util.HashMap<String,Parameter>();
		m_PageSequence = new ArrayList<PageSequence>();
	}

	/**
	* Creates a deep copy of this LogicalReport
	* 
	* @return Detailed copy of this LogicalReport
	*/
	public LogicalReport deepCopy()
	{
		// Always builds a plain LogicalReport, even when called on a subclass instance. Subclasses
		// that need their own type can call copyInto on an instance of that type.
		LogicalReport r = new LogicalReport();
		copyInto(r);
		return r;
	}

	/**
	* Copies this LogicalReport into the given target
	*/
	protected void copyInto(LogicalReport r)
	{
		r.m_Phase = m_Phase;
		r.m_Caption = m_Caption;
		r.m_ModelName = m_ModelName;
		r.m_Name = m_Name;
		r.m_Locale = m_Locale;
		r.m_RecordSource = m_RecordSource;
		r.m_PageHeaderFlags = m_PageHeaderFlags;
		r.m_PageFooterFlags = m_PageFooterFlags;
		r.m_Width = m_Width;
		r.m_RecordCount = m_RecordCount;
		r.m_XmlBase = m_XmlBase;
		// Fresh containers replace any the target already held, so the copy never shares
		// collections with this report. Each copy is re-keyed by its own getName().
		Map<String,PageSetup> aMap = new java.util.HashMap<String,PageSetup>();
		r.m_PageSetup = aMap;
		for (Map.Entry<String,PageSetup> e : m_PageSetup.entrySet())
			r.addPageSetup(e.getValue().deepCopy());
		Map<String,Parameter> bMap = new java.util.HashMap<String,Parameter>();
		r.m_Parameter = bMap;
		for (Map.Entry<String,Parameter> e : m_Parameter.entrySet())
			r.addParameter(e.getValue().deepCopy());
		List<PageSequence> list = new ArrayList<PageSequence>();
		r.m_PageSequence = list;
		Iterator<PageSequence> i = m_PageSequence.iterator();
		// Page sequence order is preserved, because the list is copied in iteration order.
		for (; i.hasNext();)
			r.addPageSequence(i.next().deepCopy());
	}
}
