/*
 * Exposes a slice of a cube as a flat data source with one record per row leaf, made of row-level
 * key columns followed by one column per column-leaf and measure pair. init loads the cube's
 * records into CubeData, builds datasets for every row and column dimension, creates the row and
 * column groupings, and then derives the schema. pushTo, getSchema and the grouping getters all
 * reach init, and the synchronized entry points share the records, groupings and schema it leaves
 * behind. Each cell is computed by intersecting a row leaf's index with a column leaf's index and
 * applying the measure function over the shared record array.
 */
package com.alvator.data2.olap;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataException;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.NestedFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CubeDataSource extends AbstractDataSource
{
	/**
	 * The arrays are stored as given; the null checks run only with assertions enabled, and
	 * measures are not checked.
	 */
	public CubeDataSource(String name, Cube cube, IDimension[] rows, IDimension[] columns, Measure[] measures)
	{
		for(int i = 0; i < rows.length; i++)
			assert rows[i] != null : "Null row: " + i;
			
		for(int i = 0; i < columns.length; i++)
			assert columns[i] != null : "Null column: " + i;

		m_Name = name;
		m_Cube = cube;
		m_Rows = rows;
		m_Columns = columns;
		m_Measures = measures;
	}

	public String getName()
	{
		return m_Name;
	}

	public String getType()
	{
		return "Cube";
	}

	public Cube getCube()
	{
		return m_Cube;
	}

	public void setDescription(String description)
	{
		m_Description = description;
	}
	
	public String getDescription()
	{
		return m_Description;
	}
	
	public void setCollapseRows(boolean collapse)
	{
		m_CollapseRows = collapse;
	}
	
	public boolean isCollapseRows()
	{
		return m_CollapseRows;
	}
	
	public void setCollapseColumns(boolean collapse)
	{
		m_CollapseColumns = collapse;
	}
	
	public boolean isCollapseColumns()
	{
		return m_CollapseColumns;
	}
	
	public void setKeepRowTotals(boolean keepTotals)
	{
		m_KeepRowTotals = keepTotals;
	}
	
	public boolean isKeepRowTotals()
	{
		return m_KeepRowTotals;
	}
	
	public void setKeepColumnTotals(boolean keepTotals)
	{
		m_KeepColumnTotals = keepTotals;
	}
	
	public boolean isKeepColumnTotals()
	{
		return m_KeepColumnTotals;
	}
	
	public List<Parameter> getParameters()
	{
		return m_Cube.getDataSource().getParameters();
	}
	
	public IDataSource getParent()
	{
		return m_Cube.getDataSource();
	}

	/**
	 * A null title is ignored, so the default "All" stays; the column title also stands in for an
	 * empty hierarchy in pattern-based column names.
	 */
	public void setColumnTitle(String columnTitle)
	{
		if (columnTitle != null)
			m_ColumnTitle = columnTitle;
	}
	
	public String getColumnTitle()
	{
		return m_ColumnTitle;
	}
	
	public void setRowTitle(String rowTitle)
	{
		if (rowTitle != null)
			m_RowTitle = rowTitle;
	}
	
	public String getRowTitle()
	{
		return m_RowTitle;
	}
	
	public void setSchema(DataSchema schema)
	{
		m_Schema = schema;
	}
	
	public DataSchema getCachedSchema()
	{
		return m_Schema;
	}
	
	/**
	 * Runs init with a default context only while no schema exists, so a non-null schema passed to
	 * setSchema suppresses it here.
	 */
	public synchronized DataSchema getSchema()
	{
		if (m_Schema == null)
			init(null);
		
		return m_Schema;
	}
	
	public DataSchema getSourceSchema()
	{
		return m_Cube.getSchema();
	}
	
	public IDimension[] getHierarchies()
	{
		return m_Cube.getHierarchies();
	}
	
	public Measure[] getMeasures()
	{
		return m_Measures;
	}
	
	public IDimension[] getRows()
	{
		return m_Rows;
	}
	
	public IDimension[] getColumns()
	{
		return m_Columns;
	}
	
	public boolean isKeepRecords()
	{
		return m_KeepRecords;
	}
	
	public void setKeepRecords(boolean keepRecords)
	{
		m_KeepRecords = keepRecords;
	}
	
	/**
	 * Without keep-records, the array is set to null when the outermost pushTo returns.
	 */
	public DataRecord[] getRecords()
	{
		assert m_KeepRecords;
		
		return m_Records;
	}
	
	public void setRowTotalsAfter(boolean after)
	{
		m_RowTotalsAfter = after;
	}
	
	public void setColumnTotalsAfter(boolean after)
	{
		m_ColumnTotalsAfter = after;
	}
	
	/**
	 * Every push reruns init, rebuilding records, groupings and schema. The counter tracks nested
	 * pushes on the same thread, since the monitor is reentrant, so records are released only when
	 * the outermost push ends.
	 */
	public synchronized void pushTo(PushContext context, DataListener consumer)
	{
		++m_ReEntrantCount;
		try
		{
			init(context);
			
			m_Log.info("Starting to provide records");
			consumer.startData(this);
			
			// Stops at the first row the consumer rejects, but endData is still sent.
			for(TreeNode row : m_RowLeaves)
				if (!processRows(context, row, consumer, false))
					break;
			
			consumer.endData(this);
			m_Log.info("All records complete");
		}
		finally
		{
			--m_ReEntrantCount;
			if (m_ReEntrantCount == 0 && !m_KeepRecords)
				m_Records = null;
		}
	}
	
	/**
	 * Only the first call builds; later calls return the grouping from the most recent init, which
	 * a pushTo may have replaced.
	 */
	public synchronized CubeGrouping getRowGrouping(PushContext context)
	{
		if (m_RowGrouping == null)
		{
			m_Log.info("Init called from getRowGrouping");
			init(context);
		}
		
		return m_RowGrouping;
	}
	
	public synchronized CubeGrouping getColumnGrouping(PushContext context)
	{
		if (m_ColumnGrouping == null)
		{
			m_Log.info("Init called from getColumnGrouping");
			init(context);
		}
		
		return m_ColumnGrouping;
	}
	
	private void init(PushContext context)
	{
		m_Log.info("Cube initialization");

		// A null context is replaced so record loading and parameter lookups in column names still
		// have one.
		PushContext ctx = (context == null) ? new DefaultPushContext() : context;
		CubeData data = new CubeData(m_Cube);
	
		try
		{
			data.initRecords(ctx);
			m_Records = data.getRecords();
		}
		catch (DataException de)
		{
			// A load failure leaves an empty record array, so groupings and schema are still built
			// and every cell is computed over no records.
			m_Log.error("Can't get cube records", de);
			m_Records = new DataRecord[0];
		}
			
		m_Log.info("Building datasets");
		for(int i = 0; i < m_Rows.length; i++)
			data.buildDataSets(m_Rows[i]);
		
		for(int i = 0; i < m_Columns.length; i++)
			data.buildDataSets(m_Columns[i]);

		m_Log.info("Defining groupings");

		// Rows and columns get separate options from their own keep-totals and collapse flags.
		CubeGroupingOptions options = CubeGroupingOptions.build().setKeepTotals(m_KeepRowTotals).setRemoveEmpty(m_CollapseRows).options();

		m_RowGrouping = new CubeGrouping(data, m_Rows, options);
		m_RowGrouping.setTitle(m_RowTitle);
		// The leaf lists fixed here drive pushTo and buildRecord, so the totals-after flags must
		// be set before init to take effect.
		m_RowLeaves = m_RowGrouping.getAugmentedLeafNodes(m_RowTotalsAfter);
		
		options = CubeGroupingOptions.build().setKeepTotals(m_KeepColumnTotals).setRemoveEmpty(m_CollapseColumns).options();
		m_ColumnGrouping = new CubeGrouping(data, m_Columns, options);
		m_ColumnGrouping.setTitle(m_ColumnTitle);
		m_ColumnLeaves = m_ColumnGrouping.getAugmentedLeafNodes(m_ColumnTotalsAfter);
		
		m_Log.info("Building schema");
		
		try
		{
			// A schema failure ends the init, so no record is built without a schema or against
			// the previous one.
			buildSchema(ctx);
		}
		catch (DataException de)
		{
			// Wrapped unchecked because callers such as getSchema and pushTo declare no
			// DataException.
			throw new RuntimeException("Can't build schema: " + de.getMessage(), de);
		}
	}
	
	/**
	 * Columns are laid out as row levels first, then one block of measures per column leaf. With 2
	 * row levels, 3 column leaves and 2 measures there are 2 + 3*2 = 8 columns, and leaf 1,
	 * measure 0 lands at 2 + 1*2 + 0 = 4.
	 */
	private void buildSchema(PushContext context) throws DataException
	{
		int rowLevCount = m_RowGrouping.getLevelCount();
		List columnLeaves = m_ColumnGrouping.getAugmentedLeafNodes(m_ColumnTotalsAfter);
		int columnCount = columnLeaves.size();
		
		String[] names = new String[rowLevCount + (columnCount * m_Measures.length)];
		DataType[] types = new DataType[names.length];
		
		for(int i = 0; i < rowLevCount; i++)
		{
			Level level = m_RowGrouping.getLevel(i);
			names[i] = level.getName();
			types[i] = level.getType();
		}

		VarSubCallback callback = new VarSubCallback(context);
		
		for(int i = 0; i < columnCount; i++)
		{
			String hierarchy = getColumnName((TreeNode) columnLeaves.get(i));
			
			DataSchema sourceSchema = m_Cube.getSchema();
			for(int j = 0; j < m_Measures.length; j++)
			{
				int index = rowLevCount + (i * m_Measures.length) + j;
				Measure measure = m_Measures[j];
				names[index] = buildColumnName(callback, hierarchy, measure);
				int col = measure.getIndex();
				// A negative index means the measure has no source column; the exception ends init
				// through the wrapper above.
				if (col < 0)
					throw new DataException("Measure " + measure.getName() + " not available");
				
				types[index] = measure.getResultType(sourceSchema.getColumnType(col));
			}
		}
		
		m_Schema = new DataSchema(true, names, types);
	}

	/**
	 * Element 0 of the path is skipped and the rest are joined with '/', so a path of root, East,
	 * Retail gives "East/Retail", and a root-only path gives an empty string.
	 */
	private String getColumnName(TreeNode tn)
	{
		TreeNode[] tns = tn.getPath();
		StringBuilder sb = new StringBuilder();
		for(int i = 1; i < tns.length; i++)
		{
			sb.append(tns[i].getName());
			
			if (i < tns.length - 1)
				sb.append('/');
		}
		
		return sb.toString();
	}
	
	/**
	 * Without a pattern the name is hierarchy plus "/" plus the result name. With a pattern, the
	 * hierarchy's segments become keys "0", "1" and so on next to the named keys, and anything not
	 * in the map falls back to a context parameter.
	 */
	private String buildColumnName(VarSubCallback callback, String hierarchy, Measure measure)
	{
		String pattern = measure.getColumnNamePattern();
		if (StringUtil.isEmpty(pattern))
			return hierarchy + "/" + measure.getResultName();

		if (StringUtil.isEmpty(hierarchy))
			hierarchy = m_ColumnTitle;
		
		String[] tokens = hierarchy.split("/");
		// The callback is reused across columns, so clearing stops a deeper path's numbered tokens
		// from leaking into a shallower one.
		callback.clear();
		
		for(int i = 0; i < tokens.length; i++)
		{
			callback.put(String.valueOf(i), tokens[i]);
		}
		
		String measureName = measure.getResultName();

		callback.put("hierarchy", hierarchy);
		callback.put("field", measure.getName());
		callback.put("measure", measureName);
		callback.put("fn", measure.getFunction().getName());
		callback.put("*", hierarchy + "/" + measureName);
		
		return ArgumentMap.substitute(pattern, callback);
	}
	
	/**
	 * With row collapsing on, a leaf with an empty index is skipped, and returning true keeps the
	 * push going.
	 */
	private boolean processRows(PushContext context, TreeNode rowNode, DataListener consumer, boolean createParent)
	{
		Index rowIndex = rowNode.getTreeIndex();
		if (m_CollapseRows && rowIndex.isEmpty())
			return true;

		DataRecord rec = buildRecord(rowNode.getPath(), rowIndex);
		context.throb();
		return consumer.processRecord(rec);
	}
	
	/**
	 * Key fields come from the path with its root skipped, so nodes[i + 1] fills fields[i].
	 */
	private DataRecord buildRecord(TreeNode[] nodes, Index rowIndex)
	{
		int rowLevCount = m_RowGrouping.getLevelCount();
		int columnCount = m_ColumnLeaves.size();
		
		Object[] fields = new Object[m_Schema.getColumnCount()];
		
		for(int i = 0; i < nodes.length - 1; i++)
			fields[i] = nodes[i + 1].getDataSet().getKey();
		
		for(int i = 0; i < columnCount; i++)
		{
			for(int j = 0; j < m_Measures.length; j++)
			{
				Index columnIndex = m_ColumnLeaves.get(i).getTreeIndex();
				
				// The cell covers only the records that are in both this row leaf and this column
				// leaf.
				Index recordIndex = rowIndex.intersection(columnIndex);
				
				Function fn = m_Measures[j].getFunction();
				int col = m_Measures[j].getIndex();
				
				// A nested function's range is the measure's values under the row leaf's parent,
				// limited to this column; for path root, A, B the parent is A. A root-only path
				// uses all records.
				if (fn instanceof NestedFunction)
				{
					Index rangeIx;
					if (nodes.length > 1)
					{
						TreeNode te = nodes[nodes.length - 2];
						rangeIx = te.getTreeIndex().intersection(columnIndex);
					}
					else
						rangeIx = new AllDataSet(m_Records.length);

					Object[] rangeValues = rangeIx.collect(m_Records, m_Measures[j].getIndex());
					((NestedFunction) fn).setRange(rangeValues);
				}
				
				recordIndex.apply(fn, m_Records, col);
				fields[rowLevCount + (i * m_Measures.length) + j] = fn.getResult();
				// The same function instance serves every cell of this measure, so it must be
				// reset after its result is read.
				fn.reset();
			}
		}
		
		return new DataRecord(m_Schema, fields);
	}
	
    private static class VarSubCallback implements ArgumentMap.ICallback
    {
    	public VarSubCallback(PushContext context)
    	{
            m_Context = context;
    	}
    	
        /**
         * Entries put for the current column take precedence over context parameters, and the
         * default value is not used.
         */
        public String getValue(String key, String defaultValue)
        {
            Object to = m_Map.get(key);
            if (to != null)
                return (String) to;
            
    		return m_Context.getParameter(key);
        }
        
        public void clear()
        {
        	m_Map.clear();
        }
        
        public void put(String key, String value)
        {
        	m_Map.put(key, value);
        }
        
        private PushContext m_Context;
        private Map<String,String> m_Map = new HashMap<>();
    }

    private final String m_Name;
    private final Cube m_Cube;
    private final IDimension[] m_Rows;
    private final IDimension[] m_Columns;
    private final Measure[] m_Measures;
    private String m_Description;
    private DataSchema m_Schema;
    private boolean m_CollapseRows;
    private boolean m_CollapseColumns;
    private boolean m_KeepRowTotals;
    private boolean m_KeepColumnTotals;
    private String m_ColumnTitle = "All";
    private String m_RowTitle = "All";
    private CubeGrouping m_RowGrouping;
    private List<TreeNode> m_RowLeaves;
    private CubeGrouping m_ColumnGrouping;
    private List<TreeNode> m_ColumnLeaves;
    /**
     * Counts active pushTo calls so that only the outermost one releases the records.
     */
    private int m_ReEntrantCount;
    /**
     * Indexed by the tree indexes and measure column indexes in buildRecord; it is replaced on
     * every init.
     */
    private DataRecord[] m_Records;
    private boolean m_KeepRecords;
    private boolean m_RowTotalsAfter = true;
    private boolean m_ColumnTotalsAfter = true;
    
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CubeDataSource.class);
}
