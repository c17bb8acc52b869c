/*
 * Builds a BasicRawElementHolder from SAX events: start tags for known child element kinds get a
 * fresh parser delegate for that kind, and the matching end tag takes the finished object from
 * that delegate and appends it to the holder. The holder's own "fill" attribute is read here,
 * while other tags and attributes are passed up to RawModelElementSAX. The holder must be set
 * through setBasicRawElementHolder before any events arrive, since initAttributes and doEnd both
 * write into it.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class BasicRawElementHolderSAX extends RawModelElementSAX {
	protected BasicRawElementHolder m_BasicRawElementHolder;
	/**
	 * Keeps the typed reference for this class and hands the same object to RawModelElementSAX, so
	 * the inherited handlers and the ones here both refer to one instance.
	 */
	protected void setBasicRawElementHolder(BasicRawElementHolder basicRawElementHolder) {
		m_BasicRawElementHolder = basicRawElementHolder;
		setRawModelElement(m_BasicRawElementHolder);
	}

	/**
	 * The holder is the product of this parser, in the same way that doEnd below takes each child
	 * delegate's getObject as that child's result.
	 */
	@Override
	public Object getObject() {
		return m_BasicRawElementHolder;
	}

	/**
	 * The uri argument carries the element name, compared case-sensitively with fixed strings. The
	 * attribute branch is tested first, so it takes precedence over the child names. Each
	 * recognized child name replaces m_Delegate with a new parser constructed with that same name,
	 * so this list must stay in step with doEnd, which casts the delegate's result by name.
	 */
	protected void doStart(String uri, Attributes attributes) {
		if (!m_AttributesInitialized && uri.equals(m_Tag))
			initAttributes(attributes);
		else if (uri.equals("barcode"))
			m_Delegate = new BarcodeSAX("barcode");
		else if (uri.equals("callback"))
			m_Delegate = new CallbackElementSAX("callback");
		else if (uri.equals("chart"))
			m_Delegate = new ChartSAX("chart");
		else if (uri.equals("composite-chart"))
			m_Delegate = new CompositeChartSAX("composite-chart");
		else if (uri.equals("checkbox"))
			m_Delegate = new CheckBoxSAX("checkbox");
		else if (uri.equals("cube-table"))
			m_Delegate = new CubeTableSAX("cube-table");
		else if (uri.equals("field"))
			m_Delegate = new FieldSAX("field");
		else if (uri.equals("grid"))
			m_Delegate = new GridSAX("grid");
		else if (uri.equals("graph"))
			m_Delegate = new GraphSAX("graph");
		else if (uri.equals("hbox"))
			m_Delegate = new HBoxSAX("hbox");
		else if (uri.equals("image"))
			m_Delegate = new ImageSAX("image");
		else if (uri.equals("line"))
			m_Delegate = new LineSAX("line");
		else if (uri.equals("map"))
			m_Delegate = new MapElementSAX("map");
		else if (uri.equals("model-view"))
			m_Delegate = new ModelViewSAX("model-view");
		else if (uri.equals("page-break"))
			m_Delegate = new PageBreakSAX("page-break");
		else if (uri.equals("rect"))
			m_Delegate = new RectangleSAX("rect");
		else if (uri.equals("rtf"))
			m_Delegate = new RTFSAX("rtf");
		else if (uri.equals("shape-group"))
			m_Delegate = new ShapeGroupSAX("shape-group");
		else if (uri.equals("sub-report"))
			m_Delegate = new SubReportSAX("sub-report");
		else if (uri.equals("svg"))
			m_Delegate = new SVGSAX("svg");
		else if (uri.equals("table"))
			m_Delegate = new TableSAX("table");
		else if (uri.equals("vbox"))
			m_Delegate = new VBoxSAX("vbox");
		else
			super.doStart(uri, attributes);
	}

	/**
	 * Only the exact value "Yes" gives Boolean.TRUE, and any other present value, such as "yes" or
	 * "No", gives FALSE. When the attribute is absent, setFill is not called and the holder keeps
	 * whatever fill it already had.
	 */
	protected void initAttributes(Attributes attributes) {
	    String aStr = null;
		if ((aStr = attributes.getValue("fill")) != null)
			m_BasicRawElementHolder.setFill("Yes".equals(aStr) ? Boolean.TRUE : Boolean.FALSE);
		// Inherited attributes are read from the same attribute set after fill has been handled.
		super.initAttributes(attributes);
	}

	/**
	 * Relies on doStart having set m_Delegate for the same element name. The cast to the matching
	 * model type throws ClassCastException if a delegate yields another type, and each finished
	 * child is handed to addRawElement as its end tag arrives, that is, in the order the children
	 * close.
	 */
	protected void doEnd(String uri) {
		if (uri.equals("barcode")) {
			Barcode barcode = (Barcode)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(barcode);
		} else if (uri.equals("callback")) {
			CallbackElement callback = (CallbackElement)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(callback);
		} else if (uri.equals("chart")) {
			Chart chart = (Chart)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(chart);
		} else if (uri.equals("composite-chart")) {
			CompositeChart chart = (CompositeChart)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(chart);
		} else if (uri.equals("checkbox")) {
			CheckBox checkbox = (CheckBox) m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(checkbox);
		} else if (uri.equals("cube-table")) {
			CubeTable table = (CubeTable)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(table);
		} else if (uri.equals("field")) {
			Field field = (Field)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(field);
		} else if (uri.equals("grid")) {
			Grid grid = (Grid)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(grid);
		} else if (uri.equals("graph")) {
			Graph graph = (Graph)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(graph);
		} else if (uri.equals("hbox")) {
			HBox hbox = (HBox)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(hbox);
		} else if (uri.equals("image")) {
			Image image = (Image)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(image);
		} else if (uri.equals("line")) {
			Line line = (Line)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(line);
		} else if (uri.equals("map")) {
			MapElement mapElement = (MapElement)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(mapElement);
		} else if (uri.equals("model-view")) {
			ModelView modelView = (ModelView)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(modelView);
		} else if (uri.equals("page-break")) {
			PageBreak pageBreak = (PageBreak)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(pageBreak);
		} else if (uri.equals("rect")) {
			Rectangle rect = (Rectangle)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(rect);
		} else if (uri.equals("rtf")) {
			RTF rtf = (RTF)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(rtf);
		} else if (uri.equals("shape-group")) {
			ShapeGroup shape = (ShapeGroup)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(shape);
		} else if (uri.equals("sub-report")) {
			SubReport report = (SubReport)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(report);
		} else if (uri.equals("svg")) {
			SVG svg = (SVG)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(svg);
		} else if (uri.equals("table")) {
			Table table = (Table)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(table);
		} else if (uri.equals("vbox")) {
			VBox vbox = (VBox)m_Delegate.getObject();
			m_BasicRawElementHolder.addRawElement(vbox);
		} else
			super.doEnd(uri);
	}

	private String m_Tag;
}
