/*
 * Keeps a static registry from XML tag names to model class names and uses it, with fixed
 * suffixes, to create parser and writer objects by reflection. getSAXDelegate appends "SAX" to the
 * class registered for a tag. getSAXOutputter first appends "SAXOut" to the bean's runtime class
 * name, and only if that fails tries the class registered for the bean's tag. Classes are loaded
 * through the current thread's context class loader and built with their no-argument constructor.
 * Exceptions while loading or constructing are caught, and the method then returns null.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.SAXDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeanMap {
	/**
	 * For "table", the registered name com.alvator.report2.raw.model.Table becomes
	 * com.alvator.report2.raw.model.TableSAX. An unregistered tag gives null from the map, which
	 * concatenates to "nullSAX"; that name fails to load, so the error is logged and null is
	 * returned.
	 */
	public static SAXDelegate getSAXDelegate(String tagName) {
		String className = m_SAX.get(tagName);
		className += "SAX";
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		SAXDelegate delegate = null;
		try {
			// Passing true makes the class run its static initializers when it is loaded.
			Class c = Class.forName(className, true, loader);
			if(c != null)
				delegate = (SAXDelegate)c.newInstance();
		} catch (Exception ex) {
			m_Log.error("Error loading SAXDelegate for " + tagName, ex);
		}
		return delegate;
	}

	/**
	 * For a bean of class BasicRawElementHolder, the first attempt loads
	 * BasicRawElementHolderSAXOut directly. A subclass with no SAXOut class of its own falls
	 * through to the class registered for whatever its getTagName returns.
	 */
	public static IBeanSAXOut getSAXOutputter(IBean bean) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String className = bean.getClass().getName();
		className += "SAXOut";
		IBeanSAXOut beanSAXOut = null;
		try {
			// A failure on this first attempt is not logged, since the lookup by tag name below
			// still follows; only a failure of that second attempt is logged.
			Class c = Class.forName(className, true, loader);
			if(c != null)
				beanSAXOut = (IBeanSAXOut)c.newInstance();			
		} catch (Exception ex) {
		}
		// fall back to the class registered for the bean's tag name
		if (beanSAXOut == null) {
			String tagName = bean.getTagName();
			className = m_SAX.get(tagName);
			className += "SAXOut";
			try {
				Class c = Class.forName(className, true, loader);
				if(c != null)
					beanSAXOut = (IBeanSAXOut)c.newInstance();
			} catch (Exception ex) {
				m_Log.error("Error loading SAXOut for " + tagName, ex);
			}
		}
		return beanSAXOut;
	}

	/**
	 * Registering a tag that already exists replaces its class name. The static block below uses
	 * this for the built-in entries, and callers can register further tags.
	 */
	public static void add(String tagName, String className) {
		m_SAX.put(tagName, className);
	}

	/**
	 * Returns the registered class names, not the tags, sorted in natural String order into a new
	 * array. A class registered under two tags would appear twice.
	 */
	public static String[] beanNames() {
		List<String> names = new ArrayList<String>();
		names.addAll(m_SAX.values());
		Collections.sort(names);
		String[] array = new String[names.size()];
		names.toArray(array);
		return array;
	}

	/**
	 * Maps tag names to fully qualified model class names. It is declared before the static block,
	 * so it already exists when the block calls add, because static initializers run in textual
	 * order.
	 */
	private static Map<String, String> m_SAX = new HashMap<String, String>();
	
	static {
		// All registrations share one try, so an exception partway through leaves the later tags
		// unregistered while the class still finishes loading. The report goes to System.err
		// because m_Log, declared after this block, is still null at this point.
		try {
			add("barcode", "com.alvator.report2.raw.model.Barcode");
			add("type-barcode-basic", "com.alvator.report2.raw.model.BarcodeBasic");
			add("basic-element-holder", "com.alvator.report2.raw.model.BasicRawElementHolder");
			add("box", "com.alvator.report2.raw.model.Box");
			add("callback", "com.alvator.report2.raw.model.CallbackElement");
			add("cell", "com.alvator.report2.raw.model.Cell");
			add("cell-render", "com.alvator.report2.raw.model.CellRender");
			add("chart", "com.alvator.report2.raw.model.Chart");
			add("composite-chart", "com.alvator.report2.raw.model.CompositeChart");
			add("checkbox", "com.alvator.report2.raw.model.CheckBox");
			add("chunk", "com.alvator.report2.raw.model.Chunk");
			add("control-source", "com.alvator.report2.raw.model.ControlSource");
			add("cube-column", "com.alvator.report2.raw.model.CubeColumn");
			add("cube-header", "com.alvator.report2.raw.model.CubeHeader");
			add("cube-hierarchy", "com.alvator.report2.raw.model.CubeHierarchy");
			add("cube-level", "com.alvator.report2.raw.model.CubeLevel");
			add("cube-measure", "com.alvator.report2.raw.model.CubeMeasure");
			add("cube-row", "com.alvator.report2.raw.model.CubeRow");
			add("cube-table", "com.alvator.report2.raw.model.CubeTable");
			add("datasource", "com.alvator.report2.raw.model.DataSource");
			add("datascope", "com.alvator.report2.raw.model.DataScope");
			add("detail", "com.alvator.report2.raw.model.Detail");
			add("field", "com.alvator.report2.raw.model.Field");
			add("filter", "com.alvator.report2.raw.model.Filter");
			add("format", "com.alvator.report2.raw.model.Format");
			add("graph", "com.alvator.report2.raw.model.Graph");
			add("grid", "com.alvator.report2.raw.model.Grid");
			add("group", "com.alvator.report2.raw.model.Group");
			add("group-footer", "com.alvator.report2.raw.model.GroupFooter");
			add("group-header", "com.alvator.report2.raw.model.GroupHeader");
			add("hbox", "com.alvator.report2.raw.model.HBox");
			add("holder", "com.alvator.report2.raw.model.Holder");
			add("image", "com.alvator.report2.raw.model.Image");
			add("line", "com.alvator.report2.raw.model.Line");
			add("map", "com.alvator.report2.raw.model.MapElement");
			add("metadata", "com.alvator.report2.raw.model.Metadata");
			add("type-barcode-datamatrix", "com.alvator.report2.raw.model.DataMatrixCode");
			add("type-barcode-qrcode", "com.alvator.report2.raw.model.QRCode");
			add("type-barcode-pdf417", "com.alvator.report2.raw.model.PDF417Code");
			add("type-barcode-aztec", "com.alvator.report2.raw.model.AztecCode");
			add("page-break", "com.alvator.report2.raw.model.PageBreak");
			add("page-footer", "com.alvator.report2.raw.model.PageFooter");
			add("page-header", "com.alvator.report2.raw.model.PageHeader");
			add("page-setup", "com.alvator.report2.raw.model.PageSetup");
			add("param", "com.alvator.report2.raw.model.Parameter");
			add("element", "com.alvator.report2.raw.model.RawElement");
			add("element-holder", "com.alvator.report2.raw.model.RawElementHolder");
			add("model-element", "com.alvator.report2.raw.model.RawModelElement");
			add("report", "com.alvator.report2.raw.model.RawReport");
			add("rect-holder", "com.alvator.report2.raw.model.RectHolder");
			add("rect", "com.alvator.report2.raw.model.Rectangle");
			add("render-details", "com.alvator.report2.raw.model.RenderDetails");
			add("rtf", "com.alvator.report2.raw.model.RTF");
			add("mark", "com.alvator.report2.raw.model.RulerMark");
			add("svg", "com.alvator.report2.raw.model.SVG");
			add("", "com.alvator.report2.raw.model.Script");
			add("section", "com.alvator.report2.raw.model.Section");
			add("section-footer", "com.alvator.report2.raw.model.SectionFooter");
			add("section-header", "com.alvator.report2.raw.model.SectionHeader");
			add("section-invocation", "com.alvator.report2.raw.model.SectionInvocation");
			add("security", "com.alvator.report2.raw.model.Security");
			add("shape-group", "com.alvator.report2.raw.model.ShapeGroup");
			add("style", "com.alvator.report2.raw.model.Style");
			add("item", "com.alvator.report2.raw.model.StyleItem");
			add("styled-element", "com.alvator.report2.raw.model.StyledElement");
			add("sub-report", "com.alvator.report2.raw.model.SubReport");
			add("toc", "com.alvator.report2.raw.model.TOCElementHolder");
			add("table", "com.alvator.report2.raw.model.Table");
			add("table-body", "com.alvator.report2.raw.model.TableBody");
			add("table-footer", "com.alvator.report2.raw.model.TableFooter");
			add("table-header", "com.alvator.report2.raw.model.TableHeader");
			add("table-section", "com.alvator.report2.raw.model.TableSection");
			add("text-element", "com.alvator.report2.raw.model.TextElement");
			add("vbox", "com.alvator.report2.raw.model.VBox");		
		} catch (Exception ex) {
			System.err.println("Unable to initialize BeanMap");
			ex.printStackTrace();
		}
	}
	/**
	 * Shared by both lookup methods to log load failures together with the tag name and the cause.
	 */
	private final static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BeanMap.class);
}
