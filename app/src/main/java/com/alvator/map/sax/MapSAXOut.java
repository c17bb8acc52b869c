/*
 * Writes map model beans as SAX events under the map namespace. Each bean goes to the outputter
 * BeanMap returns for it, and each plain value goes to a per-class outputter taken from a static
 * table. process does nothing beyond constructing an instance with the handler and bean, so the
 * output is driven by construction.
 */
package com.alvator.map.sax;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Document;
import com.alvator.jdom.Namespace;
import com.alvator.map.model.BeanMap;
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

public class MapSAXOut extends AbstractSAXOut
{
	public static final String URI_MAP = "http://www.alvator.com/ElixirRepertoire/Map";
	
	public static final Namespace NS_MAP = Namespace.getNamespace( "map", URI_MAP );
	
	public static void process( ContentHandler contentHandler, IBean bean )
	{
		// Omits IDs by default.
		process( contentHandler, bean, false );
	}
	
	public static void process( ContentHandler contentHandler, IBean bean, boolean includeID )
	{
		new MapSAXOut( contentHandler, bean, includeID );
	}
	
	public static IBeanSAXOut getBeanOutputter( IBean bean )
	{
		return ( BeanMap.getSAXOutputter( bean ) );
	}

	public MapSAXOut( ContentHandler contentHandler, Object obj, boolean includeID )
	{
		super( contentHandler, obj, includeID, NS_MAP );
	}
	
	public ElxLoggerJ getLog()
	{
		return ( m_Log );
	}
	
	protected IBeanSAXOut lookupBeanOutputter( IBean bean )
	{
		return ( BeanMap.getSAXOutputter( bean ) );
	}
	
	protected IBaseSAXOut lookupBaseOutputter( Object bean )
	{
		// Lookup uses the exact runtime class, so a type not listed here, such as a BigDecimal,
		// finds no entry and gets null.
		return ( m_BaseOutputters.get( bean.getClass() ) );
	}
	
	private   static ElxLoggerJ m_Log             = ElxLoggerJ.getLogger( MapSAXOut.class );
	/**
	 * Filled once by the static block below; all six numeric wrapper types share a single
	 * BaseNumberSAXOut instance.
	 */
	private   static Map<Class<?>, IBaseSAXOut> m_BaseOutputters = new HashMap<Class<?>, IBaseSAXOut>();
	
	static
	{
		try
		{
			m_BaseOutputters.put( String.class, new BaseStringSAXOut() );
			m_BaseOutputters.put( Point.class, new BasePointSAXOut() );
			m_BaseOutputters.put( Rectangle.class, new BaseRectangleSAXOut() );
			m_BaseOutputters.put( Document.class, new BaseDocumentSAXOut() );
			BaseNumberSAXOut baseNum = new BaseNumberSAXOut();
			m_BaseOutputters.put( Double.class, baseNum );
			m_BaseOutputters.put( Float.class, baseNum );
			m_BaseOutputters.put( Long.class, baseNum );
			m_BaseOutputters.put( Integer.class, baseNum );
			m_BaseOutputters.put( Short.class, baseNum );
			m_BaseOutputters.put( Byte.class, baseNum );
		}
		catch ( Exception e )
		{
			// A failure here is only logged, leaving whatever entries were put before it in the
			// table.
			m_Log.error( "Can't initialize outputters: " + e, e );
		}
	}
}
