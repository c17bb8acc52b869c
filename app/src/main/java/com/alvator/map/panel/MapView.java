/*
 * Loads the shapes named by a map file into a plot view, joins them to a data table from a named
 * data source, and paints the title, legend, plot and enabled layers in that order. refresh runs
 * refreshShapes before refreshData, and the order matters: refreshData does nothing until a plot
 * exists, and key matching reads the plot's shape attributes. State carried between calls is the
 * data table, the chosen key column index, the fill data, the coloring algorithm and the list of
 * points of interest. paint clears that list before building views, so tooltips and hit tests only
 * see entries added through addPointOfInterest since the last paint.
 */
package com.alvator.map.panel;

import com.alvator.arch.Elixir;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataException;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.DataTable;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.IDataSource;
import com.alvator.map.FillData;
import com.alvator.map.IShape;
import com.alvator.map.IShapes;
import com.alvator.map.Plot;
import com.alvator.map.coloring.ColoringAlgorithmFactory;
import com.alvator.map.coloring.IColoringAlgorithm;
import com.alvator.map.legend.ContinuousLegendView;
import com.alvator.map.legend.DiscreteLegendView;
import com.alvator.map.legend.ILegendView;
import com.alvator.map.model.Layer;
import com.alvator.map.model.Legend;
import com.alvator.map.model.MapFile;
import com.alvator.map.model.Title;
import com.alvator.map.sax.MapFileLoader;
import com.alvator.map.view.IView;
import com.alvator.map.view.LayerView;
import com.alvator.map.view.PlotView;
import com.alvator.map.view.TitleView;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Passed as the host to its PlotView and as the substitution object to every TitleView it builds.
 */
public class MapView implements IMapHost, ArgumentMap.ICallback
{
	public MapView( MapFile mapFile )
	{
		m_MapFile  = mapFile;
		// The plot view is created once and kept; refreshShapes replaces only the plot inside it.
		m_PlotView = new PlotView( this, m_MapFile );
	}
		
	public void refresh()
	{
		refreshShapes();
		refreshData();
	}
	
	public void refreshShapes()
	{
		if ( m_MapFile != null )
		{
			IShapes shapes = null;
			// An IOException is printed and leaves shapes null, as does a null or unrecognised map
			// source, and the plot is then cleared below.
			try { shapes = MapFileLoader.loadShapes( m_MapFile.getMapSource() ); } catch ( IOException _ioe ) { _ioe.printStackTrace(); }
			if ( shapes != null )
			{
				// With no configured key, the first column of the shape records becomes the key
				// and is written back to the map file, so getKey and key matching have an
				// attribute name to read.
				if ( StringUtil.isEmpty( m_MapFile.getMapKey() ) )
				{
					DataTable table = shapes.getRecords();
					if ( table != null )
					{
						DataSchema schema = table.getSchema();
						if ( schema.getColumnCount() > 0 )
							m_MapFile.setMapKey( schema.getColumnName( 0 ) );
					}
				}
				m_PlotView.setPlot( new Plot( shapes ) );
			}
			else
				m_PlotView.setPlot( null );
		}
	}
	
	public void refreshData()
	{
		// Without a plot there are no shape keys to match data rows against.
		if ( m_PlotView.getPlot() == null )
			return;
		try
		{
			// Order matters: the key column index is chosen from the new table, and the fill map
			// needs both the table and that index.
			buildDataTable();
			m_DataPrimaryKeyIndex = getDataPrimaryKeyIndex();
			buildFillMap();
		}
		catch ( DataException _e )
		{
			// A failed build clears the table, key index and fill data, so later fill map builds
			// are skipped.
			_e.printStackTrace();
			m_Table               = null;
			m_DataPrimaryKeyIndex = -1;
			m_FillData            = null;
			m_Algorithm           = null;
			m_PlotView.setFillData( m_FillData );
		}
	}

	/**
	 * Returns the shape under the pixel point's map-key attribute, or null when there is no shape,
	 * no map file or an empty key name.
	 */
	public String getKey( Point pt )
	{
		String key = null;
		IShape shape = m_PlotView.getShapeAt( pt );
		if ( shape != null )
		{
			if ( m_MapFile != null )
			{
				String attr = m_MapFile.getMapKey();
				if ( StringUtil.notEmpty( attr ) )
					key = shape.getAttribute( attr );
			}
		}
		return ( key );
	}
	
	/**
	 * Same lookup as the point version, but selects the shape by its row in the plot view.
	 */
	public String getKey( int row )
	{
		String key = null;
		IShape shape = m_PlotView.getShape( row );
		if ( shape != null )
		{
			if ( m_MapFile != null )
			{
				String attr = m_MapFile.getMapKey();
				if ( StringUtil.notEmpty( attr ) )
					key = shape.getAttribute( attr );
			}
		}
		return ( key );
	}
	
	/*package*/ final List<String> getKeys()
	{
		// Needs a plot to exist; keys come out in the plot's shape order, one per shape,
		// duplicates included.
		List<String> list = new ArrayList<String>();
		if ( m_MapFile != null )
		{
			String attr = m_MapFile.getMapKey();
			for ( IShape shape : m_PlotView.getPlot().getShapes().getShapes() )
			{
				list.add( shape.getAttribute( attr ) );
			}
		}
		return ( list );
	}
	
	public String getValue( String key, String extra )
	{
		return ( null );
	}

	/**
	 * Returns null when there is no map file or the data source name is blank; otherwise the name
	 * is resolved through the DataSourceManager obtained from Elixir.
	 */
	protected IDataSource getDataSource() throws DataException
	{
		if ( m_MapFile == null )
			return ( null );
		else
		{
			String src = m_MapFile.getDataSource();
			if ( StringUtil.isEmpty( src ) )
				return ( null );
			else
			{
				DataSourceManager manager = Elixir.get( DataSourceManager.class );
				IDataSource dataSource = manager.getDataSource( manager, src );
				return ( dataSource );
			}
		}
	}
	
	protected void buildDataTable() throws DataException
	{
		IDataSource dataSource = getDataSource();
		if ( dataSource != null )
		{
			// The table is built with an empty parameter map. When no data source is named,
			// m_Table keeps whatever it held before.
			Map<String, String> map = new HashMap<String, String>();
			DefaultPushContext context = new DefaultPushContext();
			context.setParameters( map );
			m_Table = DataTable.build( context, dataSource );
		}
	}

	/**
	 * Picks the column whose non-null trimmed values are all distinct and that shares the most
	 * values with the shapes' key attribute. For example, with 3 rows, a column holding 1,2,3
	 * passes, while x,y,x (2 distinct) is skipped. If the map keys are 1,2,5, the first column
	 * matches 2 and is chosen. Ties keep the earlier column because the test is strict, and a best
	 * overlap of zero returns -1.
	 */
	protected int getDataPrimaryKeyIndex()
	{
		int index    = -1;
		int bestSize = 0;
		if ( ( m_Table != null ) && ( m_MapFile != null ) )
		{
			Set<String> mapKeys = m_PlotView.getPlot().getAttributes( m_MapFile.getMapKey() );
			
			int rows = m_Table.getRecordCount();
			int cols = m_Table.getSchema().getColumnCount();
			for ( int col = 0; col < cols; col++ )
			{
				Set<String> columnData = getColumnStrings( col );
				// The distinct set can never hold more than rows entries, so this only passes when
				// every row has a non-null value that is unique after trimming.
				if ( columnData.size() >= rows )
				{
					// A potential primary key column
					columnData.retainAll( mapKeys );
					if ( columnData.size() > bestSize )
					{
						index    = col;
						bestSize = columnData.size();
					}
				}
			}
		}
		return ( index );
	}

	private Set<String> getColumnStrings( int col )
	{
		Set<String> data = new HashSet<String>();
		
		DataRecord[] records = m_Table.getRecords();
		for ( int row = 0; row < records.length; row++ )
		{
			// Values are compared as trimmed strings, so 7 and " 7 " count as the same value.
			Object obj = records[ row ].getData( col );
			if ( obj != null )
				data.add( String.valueOf( obj ).trim() );
		}
		
		return ( data );
	}
	
	public void paint( Graphics2D g, Dimension size )
	{
		if ( m_MapFile != null )
		{
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

			String _class = m_MapFile.getBackgroundColor();
			if ( StringUtil.notEmpty( _class ) )
			{
				g.setColor( StandardColor.lookup( _class ) );
				g.fill( new Rectangle( 0, 0, size.width, size.height ) );
			}
			
			// Each view gets the rectangle returned by the previous view's doLayout; a 400x300
			// size starts as (10,10,380,280).
			Rectangle area = new Rectangle( BORDER, BORDER, size.width-2*BORDER, size.height-2*BORDER );
			
			// Cleared before the views paint, so the hit list matches what is drawn now.
			m_PointsOfInterest.clear();
			List<IView> views = buildViews();
			for ( IView view : views )
			{
				area = view.doLayout( area );
				view.paint( g );
			}
		}
	}
	
	public void addPointOfInterest( PointOfInterest poi )
	{
		m_PointsOfInterest.add( poi );
	}
	
	public Color getPointOfInterestColor( PointOfInterest poi, Color supplied )
	{
		// Returns the suggested colour unchanged; an overriding class can vary it by the point's
		// state.
		return ( supplied );
	}
	
	protected List<IView> buildViews()
	{
		// List order is both layout order and paint order. The title and legend views are new on
		// each call, while the plot view is reused.
		List<IView> list = new ArrayList<IView>();
		if ( m_MapFile != null )
		{
			Title title = m_MapFile.getTitle();
			TitleView tv = new TitleView();
			tv.setTitle( title );
			tv.setSubstitution( this );
			list.add( tv );
			
			Legend legend = m_MapFile.getLegend();
			ILegendView legendView = createLegendView();
			legendView.setLegend( legend );	
			legendView.setFillData( m_FillData );
			list.add( legendView );
			
			list.add( m_PlotView );
			
			List<Layer> layers = m_MapFile.getLayerList();
			for ( Layer layer : layers )
			{
				if ( layer.isEnabled() )
					list.add( new LayerView( m_PlotView, layer ) );
			}
		}
		return ( list );
	}

	private ILegendView createLegendView()
	{
		ILegendView view = null;
		// A continuous legend needs three things: an algorithm that supports it, a legend flagged
		// continuous, and fill data with a value range. Any other case gets a discrete legend.
		if ( ( m_Algorithm != null ) && m_Algorithm.supportsContinuousRange() )
		{
			if ( ( m_MapFile != null ) && m_MapFile.getLegend().isContinuousRange() && ( m_FillData.getValueRange() != null ) )
				view = new ContinuousLegendView( m_Algorithm );
		}
		if ( view == null )
			view = new DiscreteLegendView();
		return ( view );
	}

	public void buildFillMap()
	{
		String dsKey = getFillDataColumn();
		// Needs a table, a map file, a fill column name, a key column index of at least 0, and a
		// fill column that exists in the schema; otherwise fill data and algorithm stay as they
		// were.
		if ( ( m_Table != null ) && ( m_MapFile != null ) && ( dsKey != null ) && ( m_DataPrimaryKeyIndex >= 0 ) )
		{
			DataSchema schema   = m_Table.getSchema();
			int        colIndex = schema.getColumnIndex( dsKey );
			if ( colIndex >= 0 )
			{
				// Fill data is typed by the fill column's type and gets one key/value pair per
				// record, taken from the key column and the fill column.
				m_FillData = new FillData( schema.getColumnType( colIndex ) );
				DataRecord[] records = m_Table.getRecords();
				for ( int row = 0; row < records.length; row++ )
				{
					Object key   = records[ row ].getData( m_DataPrimaryKeyIndex );
					Object value = records[ row ].getData( colIndex );
					m_FillData.add( key, value );
				}
				// The range is computed only after every row is added; the map file's
				// start-at-zero flag is passed in.
				m_FillData.calcRange( m_MapFile.isStartAtZero() );
				m_Algorithm = ColoringAlgorithmFactory.build( m_MapFile.getColoringAlgorithm() );
				if ( m_Algorithm != null )
					m_Algorithm.setData( m_FillData );
			}
		}
		// Runs on every path, so the plot view also receives unchanged or null fill data.
		m_PlotView.setFillData( m_FillData );
	}

	/** Get data source column for fill data */
	
	protected String getFillDataColumn()
	{
		return ( m_MapFile ==  null ? null : m_MapFile.getDSKey() );
	}

	public String getToolTipText( Point pt )
	{
		// A point of interest under the cursor takes priority over the shape beneath it.
		PointOfInterest poi = getPointOfInterest( pt );
		if ( poi != null )
			return ( poi.getLabel() );
		
		IShape shape = m_PlotView.getShapeAt( pt );
		return ( shape == null || m_MapFile == null ? null : getToolTipText( shape.getAttribute( m_MapFile.getMapKey() ) ) );
	}

	public String getToolTipText( String key )
	{
		// Returns the key as-is; an overriding class can map it to richer text.
		return ( key );
	}
	
	public PointOfInterest getPointOfInterest( Point pt )
	{
		// The first hit in insertion order wins when points overlap.
		for ( PointOfInterest poi : m_PointsOfInterest )
		{
			if ( poi.isHit(pt) )
				return ( poi );
		}
		return ( null );
	}
		
	protected final MapFile         m_MapFile;
	protected final PlotView        m_PlotView;
	protected       FillData        m_FillData;
	protected       IColoringAlgorithm m_Algorithm;
	protected       DataTable       m_Table;
	/**
	 * -1 means no key column was found; until refreshData runs it holds Java's default of 0.
	 */
	protected       int             m_DataPrimaryKeyIndex;
	
	protected List<PointOfInterest> m_PointsOfInterest = new ArrayList<PointOfInterest>();
	
	public    static final int POI_RADIUS         = 4;
	/**
	 * Hit tests compare squared distances to avoid a square root: 4 gives 16, and the test is
	 * strict, so only distances under 4 pixels hit.
	 */
	public    static final int POI_RADIUS_SQUARED = POI_RADIUS * POI_RADIUS;

	/**
	 * Pixel inset applied on every side of the painted size before layout.
	 */
	protected static final int BORDER             = 10;
}
