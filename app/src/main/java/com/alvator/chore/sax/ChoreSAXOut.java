/*
 * Turns chore model objects into SAX events under the chore namespace by subclassing
 * AbstractSAXOut and supplying the two outputter lookups it uses. Bean objects get their outputter
 * from BeanMap. Plain values such as strings, points, rectangles, documents and boxed numbers get
 * one from a static class-keyed table that is filled once when the class loads. The static process
 * methods build an instance and do not keep it, so only the effects of construction remain; they
 * differ only in the saveState flag they pass on.
 */
package com.alvator.chore.sax;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chore.model.BeanMap;
import com.alvator.jdom.Document;
import com.alvator.jdom.Namespace;
import com.alvator.sax.AbstractSAXOut;
import com.alvator.sax.IBaseSAXOut;
import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.delegates.BaseDocumentSAXOut;
import com.alvator.sax.delegates.BaseNumberSAXOut;
import com.alvator.sax.delegates.BasePointSAXOut;
import com.alvator.sax.delegates.BaseRectangleSAXOut;
import com.alvator.sax.delegates.BaseStringSAXOut;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;

/**
 * Main class for converting chore objects to SAX api events.
 * 
 */

public class ChoreSAXOut extends AbstractSAXOut {

	public static final String URI_CHORE = "http://www.alvator.com/ElixirReport/Chore";
	public static final Namespace NS_CHORE = Namespace.getNamespace("chore",
			URI_CHORE);

	/**
	 * Main entry point.
	 */

	public static void process(ContentHandler saxHandler, IBean bean) {
		// Same as the three-argument form called with saveState false.
		new ChoreSAXOut(saxHandler, bean, false);
	}

	/**
	 * Process ChoreObject.
	 */

	public static void process(ContentHandler saxHandler, IBean bean,
			boolean saveState) {
		new ChoreSAXOut(saxHandler, bean, saveState);
	}

	/**
	 * Get an outputter for given IChore object.
	 */

	public static IBeanSAXOut getBeanOutputter(IBean bean) {
		return BeanMap.getSAXOutputter(bean);
	}

	/**
	 * Constructor for ChoreSAXOut. Called via process(...).
	 */

	public ChoreSAXOut(ContentHandler saxHandler, Object o, boolean saveState) {
		super(saxHandler, o, saveState, NS_CHORE);
	}

	/**
	 * Get logger.
	 */

	@Override
	public ElxLoggerJ getLog() {
		return m_Log;
	}

	/**
	 * Get the outputter for an IChore object.
	 */

	@Override
	protected IBeanSAXOut lookupBeanOutputter(IBean bean) {
		return BeanMap.getSAXOutputter(bean);
	}

	/**
	 * Get the outputter for other objects.
	 */

	@Override
	protected IBaseSAXOut lookupBaseOutputter(Object o) {
		// Lookup is by exact runtime class. A subclass of a registered type, or any unregistered
		// type such as BigDecimal, gets null, and a null argument throws NullPointerException
		// here.
		Class<?> c = o.getClass();
		return m_BaseOutputters.get(c);
	}

	/**
	 * Outputters for non IChore objects.
	 */

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ChoreSAXOut.class);
	private static Map<Class<?>, IBaseSAXOut> m_BaseOutputters = new HashMap<Class<?>, IBaseSAXOut>();

	static {
		// m_Log is declared above this block, and static initializers run in textual order, so the
		// logger already exists if registration fails.
		try {
			m_BaseOutputters.put(String.class, new BaseStringSAXOut());
			m_BaseOutputters.put(Point.class, new BasePointSAXOut());
			m_BaseOutputters.put(Rectangle.class, new BaseRectangleSAXOut());
			m_BaseOutputters.put(Document.class, new BaseDocumentSAXOut());
			// One number outputter instance is shared by all six boxed numeric types; Character
			// and Boolean are not registered.
			BaseNumberSAXOut number = new BaseNumberSAXOut();
			m_BaseOutputters.put(Double.class, number);
			m_BaseOutputters.put(Float.class, number);
			m_BaseOutputters.put(Long.class, number);
			m_BaseOutputters.put(Integer.class, number);
			m_BaseOutputters.put(Short.class, number);
			m_BaseOutputters.put(Byte.class, number);
		} catch (Exception e) {
			m_Log.error("Can't initialize outputters: " + e, e);
		}
	}

}
