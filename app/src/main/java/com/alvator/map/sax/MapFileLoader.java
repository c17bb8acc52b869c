/*
 * Reads map-definition XML into a MapFile and loads shape geometry for a map source, choosing a
 * loader by the source's tag name. readMap parses with a SAX handler, then attaches the file
 * object and calls loaded on the result. loadShapes accepts shapefile, ds-mapsource and
 * basic-mapsource tags. loadShapeIterator accepts only the first two. Both return null for a null
 * source or any other tag, rather than throwing.
 */
package com.alvator.map.sax;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.util.URLLoader;
import com.alvator.map.IShapeIterator;
import com.alvator.map.IShapes;
import com.alvator.map.ListShapeIterator;
import com.alvator.map.basic.BasicShapeLoader;
import com.alvator.map.ds.DSShapeLoader;
import com.alvator.map.model.BasicMapSource;
import com.alvator.map.model.DSMapSource;
import com.alvator.map.model.MapFile;
import com.alvator.map.model.MapFileSAX;
import com.alvator.map.model.MapSource;
import com.alvator.map.model.Shapefile;
import com.alvator.map.shapefile.SHPShapeIterator;
import com.alvator.map.shapefile.ShapeFileLoader;
import com.alvator.repository.RMLFileObject;
import com.alvator.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class MapFileLoader
{
	public static final String MAPFILE = "MapFile";
	public static final int VERSION = 1;
	
	/**
	 * Parser configuration and SAX errors are logged and rethrown as IOException carrying only
	 * their message text.
	 */
	public static MapFile readMap( RMLFileObject fileObject ) throws IOException
	{
		m_Log.debug( "readJob(" + fileObject.getName() + ")" );
		
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Do not resolve external entities
			spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			SAXParser        parser = spf.newSAXParser();
			
			MapFileSAX handler = new MapFileSAX();
			// The stream is closed in the finally block even when parsing throws.
			InputStream is = fileObject.getInputStream();
			try
				{ parser.parse( is, handler ); }
			finally
				{ is.close(); }
			
			// The cast relies on the handler's root object being a MapFile.
			MapFile map = (MapFile) handler.getObject();
			map.setFileObject( fileObject );
			map.loaded();
			return ( map );
		}
		catch ( ParserConfigurationException pce )
		{
			m_Log.error( "readJob: " + pce, pce );
			throw new IOException( pce.toString() );
		}
		catch ( SAXException se )
		{
			m_Log.error( "readJob: " + se, se );
			throw new IOException( se.toString() );
		}
	}

	public static void close( RMLFileObject fileObject )
	{
	}
	
	public static IShapes loadShapes( MapSource mapSource ) throws IOException
	{
		if ( mapSource != null )
		{
			String tagName = mapSource.getTagName();
			if ( "shapefile".equals( tagName ) )
				return ( loadShapefile( (Shapefile) mapSource ) );
			else if ( "ds-mapsource".equals( tagName ) )
				return ( loadDSMap( (DSMapSource) mapSource ) );
			else if ( "basic-mapsource".equals( tagName ) )
				return ( loadBasic( (BasicMapSource) mapSource ) );
		}
		return ( null );
	}
	
	public static IShapeIterator loadShapeIterator( MapSource mapSource ) throws IOException
	{
		if ( mapSource != null )
		{
			String tagName = mapSource.getTagName();
			if ( "shapefile".equals( tagName ) )
				return ( loadShapefileShapeIterator( (Shapefile) mapSource ) );
			else if ( "ds-mapsource".equals( tagName ) )
				return ( loadDSMapIterator( (DSMapSource) mapSource ) );
		}
		return ( null );
	}

	/**
	 * The SHP stream is opened first. If opening the DBF throws, opened stays false and the SHP
	 * stream is closed. On success neither stream is closed here; both go to the iterator, which
	 * reads them after this method returns.
	 */
	private static IShapeIterator loadShapefileShapeIterator( Shapefile shapeFile ) throws IOException
	{
		String shpHref = shapeFile.getSHP();
		String dbfHref = shapeFile.getDBF();

		InputStream isSHP = URLLoader.getInputStream( shpHref );
		InputStream isDBF = null;
		boolean opened = false;
		try
		{
			isDBF = URLLoader.getInputStream( dbfHref );
			opened = true;
		}
		finally
		{
			if ( !opened )
				FileUtil.close( isSHP );
		}
		
		return ( new SHPShapeIterator( isSHP, isDBF ) );
	}
	
	/**
	 * The return value is computed before the finally block runs, so both streams stay open for
	 * the whole load and are closed afterwards, including when loading throws.
	 */
	private static IShapes loadShapefile( Shapefile shapeFile ) throws IOException
	{
		String shpHref = shapeFile.getSHP();
		String dbfHref = shapeFile.getDBF();
		
		InputStream isSHP = null;
		InputStream isDBF = null;
		try
		{
			isSHP = URLLoader.getInputStream( shpHref );
			isDBF = URLLoader.getInputStream( dbfHref );
			
			return ( new ShapeFileLoader().loadShapesAndData( isSHP, isDBF ) );
		}
		finally
		{
			FileUtil.close( isSHP );
			FileUtil.close( isDBF );
		}
	}
	
	private static IShapes loadBasic( BasicMapSource mapSource ) throws IOException
	{
		BasicShapeLoader loader = new BasicShapeLoader();
		InputStream is = URLLoader.getInputStream( mapSource.getURL() );
		
		IShapes shapes;
		try
		{
			shapes = loader.loadShapes( is );
		}
		finally
		{
			// The stream is closed even if loading throws.
			is.close();
		}
		
		return ( shapes );
	}
	
	private static IShapes loadDSMap( DSMapSource mapSource ) throws IOException
	{
		// The DS loader is handed the URL itself, so this class opens no stream for it.
		return ( new DSShapeLoader().loadShapes( mapSource.getURL() ) );
	}
	
	/**
	 * Loads every shape up front and then wraps the resulting list in an iterator.
	 */
	private static IShapeIterator loadDSMapIterator( DSMapSource mapSource ) throws IOException
	{
		IShapes shapes = loadDSMap( mapSource );
		return ( new ListShapeIterator( shapes.getShapes() ) );
	}
	
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger( MapFileLoader.class );

}
