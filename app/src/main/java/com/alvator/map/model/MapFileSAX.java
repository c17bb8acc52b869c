/*
 * Reads a map file's XML into one MapFile. At the root element, the colour, algorithm, key,
 * tooltip and data source attributes are copied into it. Each known child element gets a fresh
 * delegate reader at its start. At that element's end, the delegate's finished object is stored on
 * the MapFile. Any other element name goes to the base class's handlers.
 */
package com.alvator.map.model;

import com.alvator.report2.raw.model.Metadata;
import com.alvator.report2.raw.model.MetadataSAX;
import com.alvator.report2.raw.model.Parameter;
import com.alvator.report2.raw.model.ParameterSAX;
import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 * SAX reader for a map file: the mapfile element's attributes, then legend, title, metadata,
 * security, the map source, layers and parameters, each read by its own delegate.
 */
public class MapFileSAX extends BasicSAXDelegate
{
	public MapFileSAX()
	{
		this("mapfile");
	}

	public MapFileSAX(String tag)
	{
		m_Tag = tag;
		m_MapFile = new MapFile();
	}

	public String getTag()
	{
		return m_Tag;
	}

	public Object getObject()
	{
		return m_MapFile;
	}

	protected void doStart(String name, Attributes atts)
	{
		// The root's attributes are read at the first element whose name matches the tag, while
		// the base's flag is unset. After that, each listed child name replaces m_Delegate with a
		// new reader, so doEnd collects that reader's object.
		if (!m_AttributesInitialized && name.equals(m_Tag))
			initAttributes(atts);
		else if (name.equals("legend"))
			m_Delegate = new LegendSAX("legend");
		else if (name.equals("title"))
			m_Delegate = new TitleSAX("title");
		else if (name.equals("metadata"))
			m_Delegate = new MetadataSAX("metadata");
		else if (name.equals("security"))
			m_Delegate = new SecuritySAX("security");
		else if (name.equals("shapefile"))
			m_Delegate = new ShapefileSAX("shapefile");
		else if (name.equals("ds-mapsource"))
			m_Delegate = new DSMapSourceSAX("ds-mapsource");
		else if (name.equals("basic-mapsource"))
			m_Delegate = new BasicMapSourceSAX("basic-mapsource");
		else if (name.equals("layer"))
			m_Delegate = new LayerSAX("layer");
		else if (name.equals("param"))
			m_Delegate = new ParameterSAX("param");
		else
			super.doStart(name, atts);
	}

	/**
	 * Absent attributes keep the defaults MapFile starts with.
	 */
	protected void initAttributes(Attributes atts)
	{
		String val = atts.getValue("background-color");
		if (val != null)
			m_MapFile.setBackgroundColor(val);
		val = atts.getValue("foreground-color");
		if (val != null)
			m_MapFile.setForegroundColor(val);
		val = atts.getValue("line-color");
		if (val != null)
			m_MapFile.setLineColor(val);
		val = atts.getValue("coloring-algorithm");
		if (val != null)
			m_MapFile.setColoringAlgorithm(val);
		// Only the exact value "Yes" gives true, so "yes" or "true" sets false.
		val = atts.getValue("start-at-zero");
		if (val != null)
			m_MapFile.setStartAtZero("Yes".equals(val));
		// These four are set even when the attribute is absent, so a missing one stores null over
		// MapFile's value.
		m_MapFile.setMapKey(atts.getValue("map-key"));
		m_MapFile.setDSKey(atts.getValue("ds-key"));
		m_MapFile.setToolTip(atts.getValue("tooltip"));
		m_MapFile.setDataSource(atts.getValue("datasource"));
		// The base class's attribute handling runs last, after the map file's own attributes are
		// copied.
		super.initAttributes(atts);
	}

	protected void doEnd(String name)
	{
		// Each end tag takes the current delegate's result. The three source kinds all land in the
		// single map source, so a later one replaces an earlier one. Layers and parameters are
		// added, one per element.
		if (name.equals("legend"))
			m_MapFile.setLegend((Legend) m_Delegate.getObject());
		else if (name.equals("title"))
			m_MapFile.setTitle((Title) m_Delegate.getObject());
		else if (name.equals("metadata"))
			m_MapFile.setMetadata((Metadata) m_Delegate.getObject());
		else if (name.equals("security"))
			m_MapFile.setSecurity((Security) m_Delegate.getObject());
		else if (name.equals("shapefile") || name.equals("ds-mapsource") || name.equals("basic-mapsource"))
			m_MapFile.setMapSource((MapSource) m_Delegate.getObject());
		else if (name.equals("layer"))
			m_MapFile.addLayer((Layer) m_Delegate.getObject());
		else if (name.equals("param"))
			m_MapFile.addParameter((Parameter) m_Delegate.getObject());
		else
			super.doEnd(name);
	}

	/**
	 * Name of the root element this reader handles; it is "mapfile" for the no-argument
	 * constructor.
	 */
	private String m_Tag;
	/**
	 * Created with the reader, filled in by the start and end handlers, and returned by getObject.
	 */
	protected MapFile m_MapFile;
}
