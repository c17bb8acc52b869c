/*
 * Maps XML tag names to fully qualified model class names and uses that table to load parser and
 * writer helpers by reflection. A helper's class name is the model class name with "SAX" or
 * "SAXOut" appended. It is loaded through the current thread's context class loader and created
 * with its no-argument constructor. The table is static, filled once by the class initializer, and
 * can be extended with add.
 */
package com.alvator.report2.logical.model;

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

	static public SAXDelegate
	getSAXDelegate(String name_)
	{
		SAXDelegate ret = null;

		// Get and load the Delegate

		String	delegateClass = m_SAX.get(name_) + "SAX";
		ClassLoader j = Thread.currentThread().getContextClassLoader();
		try {
			// For example, "body" resolves to the model package's BodySAX. An unmapped tag makes
			// get return null, so the name becomes "nullSAX"; loading then fails, the error is
			// logged and null is returned.
			Class c = Class.forName(delegateClass, true, j);
			if (c != null) {
				// Any failure while loading, creating or casting the class is caught and logged,
				// and the caller receives null.
				ret = (SAXDelegate) c.newInstance();
			}
		} catch (Exception eee) {
			m_Log.error("Error loading SAXDelegate for " + name_, eee);
		}

		return ret;
	}

	static public IBeanSAXOut
	getSAXOutputter(IBean bean)
	{
// Algorithm - for package-qual name
		//	1) Try bean-class-name as Qual-name-SAXOut
		//	2) If that fails, map the bean's tagName to a class and try that class name + SAXOut

		ClassLoader j = Thread.currentThread().getContextClassLoader();
		IBeanSAXOut ret = null;
		// The first try uses the bean's runtime class, so a subclass with its own SAXOut class is
		// found before the tag mapping. Failures here are ignored without logging.
		String saxoutput = bean.getClass().getName() + "SAXOut";
		try {
			Class c = Class.forName(saxoutput, true, j);
			if (c != null) {
				ret = (IBeanSAXOut) c.newInstance();
			}
		} catch (Exception eeb) {
			// Ignore the error
		}

		if (ret == null) {

			// This falls back to the class mapped to the tag name, which covers beans whose own
			// class has no SAXOut companion. Only a failure at this step is logged.
			saxoutput = m_SAX.get(bean.getTagName()) + "SAXOut";
			try {
				Class c = Class.forName(saxoutput, true, j);
				if (c != null) {
					ret = (IBeanSAXOut) c.newInstance();
				}
			} catch (Exception ee) {
m_Log.error("Error loading SAXOut for " + bean.getTagName(), ee);
				ret = null;
			}
		}

		return ret;
	}

	static public void
	add(String name_, String class_)
	{
		// put replaces any existing mapping, so the later add for the same tag wins.
		m_SAX.put(name_, class_);
	}

	static public String[]
	beanNames()
	{
		// Returns the mapped class names, not the tag names, sorted alphabetically. A class mapped
		// under two tags would appear twice.
		List nameList = new ArrayList();
		nameList.addAll(m_SAX.values());
		Collections.sort(nameList);
		String ret[] = new String[nameList.size()];
		ret = (String []) nameList.toArray(ret);

		return ret;
	}

	static private Map<String, String> m_SAX = new HashMap<>();
	static final private ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BeanMap.class);

	static {
		try {
			add("annotation", "com.alvator.report2.logical.model.Annotation");
			add("body", "com.alvator.report2.logical.model.Body");
			add("body-part", "com.alvator.report2.logical.model.BodyPart");
			add("bytes", "com.alvator.report2.logical.model.ByteArray");
			add("column", "com.alvator.report2.logical.model.Column");
			add("columns", "com.alvator.report2.logical.model.Columns");
			add("detail", "com.alvator.report2.logical.model.Detail");
			add("empty", "com.alvator.report2.logical.model.Empty");
			add("fontmetrics", "com.alvator.report2.logical.model.FontMetrics");
			add("fragment", "com.alvator.report2.logical.model.Fragment");
			add("glint", "com.alvator.report2.logical.model.Glint");
			add("graph", "com.alvator.report2.logical.model.Graph");
			add("grid", "com.alvator.report2.logical.model.Grid");
			add("group-footer", "com.alvator.report2.logical.model.GroupFooter");
			add("group-header", "com.alvator.report2.logical.model.GroupHeader");
			add("image", "com.alvator.report2.logical.model.Image");
			add("line", "com.alvator.report2.logical.model.Line");
			add("element", "com.alvator.report2.logical.model.LogicalElement");
			add("element-holder", "com.alvator.report2.logical.model.LogicalElementHolder");
			add("log", "com.alvator.report2.logical.model.LogicalModelElement");
			add("report", "com.alvator.report2.logical.model.LogicalReport");
			add("page", "com.alvator.report2.logical.model.Page");
			add("page-break", "com.alvator.report2.logical.model.PageBreak");
			add("page-footer", "com.alvator.report2.logical.model.PageFooter");
			add("page-header", "com.alvator.report2.logical.model.PageHeader");
			add("page-sequence", "com.alvator.report2.logical.model.PageSequence");
			add("rect", "com.alvator.report2.logical.model.Rectangle");
			add("reference", "com.alvator.report2.logical.model.Reference");
			add("report-footer", "com.alvator.report2.logical.model.ReportFooter");
			add("report-header", "com.alvator.report2.logical.model.ReportHeader");
			add("rtf", "com.alvator.report2.logical.model.RTF");
			// "element" is added a second time, so this put replaces the LogicalElement mapping
			// and "element" resolves to SizableElement.
			add("element", "com.alvator.report2.logical.model.SizableElement");
			add("svg", "com.alvator.report2.logical.model.SVG");
			add("text", "com.alvator.report2.logical.model.Text");
			add("toc-list", "com.alvator.report2.logical.model.TOCList");
		} catch (Exception eee) {
			System.err.println("Unable to initialize BeanMap");
			eee.printStackTrace();
		}
	}
}
