package com.alvator.data2.olap;

import com.alvator.data2.DataException;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.RangedFunction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Cube 
{

	/**
	 * constructor taking a data source as a parameter
	 * @param source the data source
	 */
	public Cube(IDataSource source)
	{
		m_DataSource = source;
		m_Schema = source.getSchema();
	}

    /**
     * constructor taking a datatable as a parameter
     * @param table the datatable
     */
    public Cube(DataTable table)
    {
		// A table is also a data source, so the same object fills both fields; with m_Table set
		// here, getRecords never builds it.
		m_DataSource = table;
        m_Table = table;
        m_Schema = table.getSchema();
    }
    
    /**
     * method that returns the underlying data source of the cube
     * @return the data source
     */
    public IDataSource getDataSource()
    {
    	return m_DataSource;
    }
    
    /**
     * method that returns the cube schema
     * @return the cube schema
     */
    public DataSchema getSchema()
    {
    	return m_Schema;
    }

    
    /**
     * method that returns an array of hierarchies
     * @return array of hierarchies
     */
    public IDimension[] getHierarchies()
    {
    	IDimension[] hierarchies = new IDimension[m_Hierarchies.size()];
    	m_Hierarchies.values().toArray(hierarchies);
    	return hierarchies;
    }
    
    /**
     * method that returns a named hierarchy
     * @param name the name of hierarchy
     * @return the hierarchy that was requested
     */
    public IDimension getHierarchy(String name)
    {
    	return m_Hierarchies.get(name);
    }
    

    /**
     * returns an iterator of hierarchies
     * @return iterator of hierarchies
     */
    public Iterator<Hierarchy> getHierarchyIterator()
    {
    	return m_Hierarchies.values().iterator();
    }
    
    /**
     * method that returns the array of data records
     * @param context the data context
     * @return the records
     * @throws DataException the data exception
     */
    public DataRecord[] getRecords(PushContext context) throws DataException
    {
        // A cube built from a source has no table until the first request, which builds it once
        // and reuses it afterwards.
        if (m_Table == null)
            buildTable(context);
        return m_Table.getRecords();
    }

    /**
     * method that creates a hierarchy definition for the data cube. 
     * @param name the name of the hierarchy
     * @param levels array of levels that will make up the hierarchy
     * @return the hierarchy
     */
    public IDimension createHierarchy(String name, Level[] levels)
    {
        // Hierarchy names must be unique within the cube and must not clash with a column name of
        // the schema.
        if (m_Hierarchies.containsKey(name))
            throw new IllegalArgumentException("Hierarchy " + name + " already defined");

        if (m_Schema.getColumnIndex(name) >= 0)
            throw new IllegalArgumentException(name + " is a schema name, so it can't be used for a hierarchy");

        Hierarchy hierarchy = new Hierarchy(name);
        for (int i = 0;  i < levels.length;  ++i)
            hierarchy.addLevel(levels[i]);

        m_Hierarchies.put(name, hierarchy);
        return hierarchy;
    }
    
    /**
     * method that creates a single-level dimension for the data cube. 
     * @param level the level that makes up the dimension
     * @return the dimension
     */
    public IDimension createDimension(Level level)
    {
        // Single-level dimensions are not registered in m_Hierarchies, so they are not returned by
        // getHierarchies or getHierarchy.
        return new Dimension(level);
    }

    /**
     * Returns true if cube has a hierarchy with the given name.
     * @param name the hierarchy name
     * @return true if the hierarchy already exists
     */
    public boolean hasHierarchy(String name)
    {
        return m_Hierarchies.containsKey(name);
    }

    /**
     * method that creates a dimension
     * @return the newly created dimension
     */
    public IDimension createDimension(String levelName, String sortOrder, String groupByName, String newGroupName, String nameGroupName, boolean unique)
    {
        Level level = createLevel(levelName, sortOrder, groupByName, newGroupName, nameGroupName, unique);
        return new Dimension(level);
    }

    public IDimension createDimension(String levelName, String sortOrder, String groupByName, String newGroupName, String nameGroupName, String nameFunction, boolean unique)
    {
        Level level = createLevel(levelName, sortOrder, groupByName, newGroupName, nameGroupName, nameFunction, unique);
        return new Dimension(level);
    }

    /**
     * method that creates a Level 
     * @param name the name of the level
     * @return a the level object
     */
    public Level createLevel(String name)
    {
        // Defaults: ascending order, one group for each distinct value, no new or name group,
        // unique set to true.
        return new Level(name, "Ascending", "Each Value", null, null, true);
    }

    public Level createLevel(String name, String sortOrder, String groupByName, String newGroupName, String nameGroupName, boolean unique)
    {
        return new Level(name, sortOrder, groupByName, newGroupName, nameGroupName, unique);
    }

    public Level createLevel(String name, String sortOrder, String groupByName, String newGroupName, String nameGroupName, String nameFunction, boolean unique)
    {
        return new Level(name, sortOrder, groupByName, newGroupName, nameGroupName, nameFunction, unique);
    }

    /**
     * creates a measure based on the aggregate function
     * @param name the name of the measure
     * @param aggregateFunction the aggregate function
     * @return the measure
     */
    public Measure createMeasure(String name, Function aggregateFunction, String label)
    {
        // A measure must name an existing schema column; its column index is captured now.
        int index = m_Schema.getColumnIndex(name);
        if (index < 0)
            throw new RuntimeException("Measure " + name + " not available");
        Measure measure = new Measure(name, index, aggregateFunction, label);
        // Measures sit in a HashSet, so iteration and toString order is not the order of creation.
        m_Measures.add(measure);
        // When the table already exists, a ranged measure gets its range right away; otherwise
        // buildRangedMeasures covers it after the table is built.
        if (m_Table != null  &&  aggregateFunction instanceof RangedFunction)
            buildRangedMeasure(measure);
        return measure;
    }

    /**
     * Removes a measure from the measure set
     * @param measure the measure to remove
     */
    public void removeMeasure(Measure measure)
    {
        m_Measures.remove(measure);
    }
    
    
    /**
     * method that returns the number of measures
     * @return the count of measures
     */
    public int getMeasureCount()
    {
        return m_Measures.size();
    }

    /**
     * method that returns an iterator for the measures
     * @return the iterator
     */
    public Iterator<Measure> getMeasureIterator()
    {
        return m_Measures.iterator();
    }
    
    /**
     * the to string method
     * @return the string representation of the cube object
     */
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append("olap.Cube(");
    	for(Object hierarchy:  m_Hierarchies.values())
    	{
    		sb.append(hierarchy);
    	}
    	
    	sb.append(",");
    	for(Object measure: m_Measures)
    	{
    		sb.append(measure);
    	}
    	sb.append(")");

    	return sb.toString();
    }
    
    /**
     * builds the table based on the push context
     * @param context the context
     * @return the array of data records
     * @throws DataException the data exception
     */
    protected DataRecord[] buildTable(PushContext context) throws DataException
    {
        // Clearing first means a failing build leaves no earlier table behind.
        m_Table = null;

        m_Table = DataTable.build(context, m_DataSource);

        // Ranges depend on the table's groups, so they are computed only after the table exists.
        buildRangedMeasures();

        if (m_Table != null)
            return m_Table.getRecords();

        return null;
    }

    /**
     * builds the ranged measures
     * @throws DataException the data exception
     */
    protected void buildRangedMeasures() throws DataException
    {
        for (Measure measure : m_Measures)
        {
            if (measure.getFunction() instanceof RangedFunction)
                buildRangedMeasure(measure);
        }
    }

    /**
     * builds the ranged measure
     * @param measure the measure object
     */
    protected void buildRangedMeasure(Measure measure)
    {
        RangedFunction rangedFunction = (RangedFunction) measure.getFunction();
        int index = measure.getIndex();
        if (index < 0)
            throw new RuntimeException("Measure " + measure.getName() + " not available");
        // Ranges are computed over the table's groups for the measure's column.
        m_Table.setRange(rangedFunction, m_Table.getGroups(), index);
    }

	
    /* the hierarchies */
    private Map<String, Hierarchy> m_Hierarchies = new TreeMap<String, Hierarchy>(); 
    
    /* the measures */
    private Set<Measure> m_Measures = new HashSet<Measure>();

    /* the cube schema */
    private DataSchema m_Schema;
    
    /* the data source */
    private IDataSource m_DataSource;

    /* the data table */
    private DataTable m_Table;
}
