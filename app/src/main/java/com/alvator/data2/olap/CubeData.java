package com.alvator.data2.olap;

import com.alvator.data2.DataException;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;
import com.alvator.data2.grouping.GroupDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CubeData 
{
    /**
     * constructs a CubeData object
     */
	public CubeData(Cube cube)
	{
		m_Cube = cube;
	}
	

    /**
     * initialize the records in the cube data using the context
     * @param context the data context
     * @throws DataException the exception
     * @notes What does happen when the user changes the data shaper output in the context menu?
     *        It resets the records - clears the DataSets and rebuilds the table.
     */
    public void initRecords(PushContext context) throws DataException
    {
    	m_PushContext = context;
        try
        {
            // Built data sets point into the old record array, so they are dropped before the
            // table is rebuilt.
            m_DataSets.clear();
            // Keeps m_Records non-null if the build throws before it assigns.
            m_Records = new DataRecord[0];
            m_Records = m_Cube.buildTable(m_PushContext);
        }
        catch (DataException de)
        {
            // On failure records are left empty while the exception still propagates to the
            // caller.
            m_Records = new DataRecord[0];
            throw de;
        }
        finally
        {
            // Runs on success and failure alike, so buildDataSets can run after an init attempt
            // even if the build failed.
            m_Schema = m_Cube.getSchema();
        }
    }

    /**
     * returns the utilized data records in the data source to build the dimension
     * @return the array of data records
     */
    public DataRecord[] getRecords()
	{
    	return m_Records;
	}
	
    /**
     * returns the dataset that includes all the records
     * @return the dataset object containing all records
     */
    public IDataSet getAllDataSet()
    {
        // buildTable can return null, which counts as zero records here.
        int count = (m_Records != null) ? m_Records.length : 0;
        return new AllDataSet(count);
    }

	
	/**
	 * method that returns a data set of dimensions
	 * @param dimension the dimension that is being used
	 * @return a collection of dimension data sets
	 */
    public DataSets getDataSets(IDimension dimension) 
    {
		// Returns null until buildDataSets has run for this dimension or after initRecords cleared
		// the cache.
		return m_DataSets.get(dimension);
	}	

	
    /**
     * Builds the DataSets for the dimension.
     * @notes Either buildDimension() or buildHierarchy() will be called to build
     *        the DataSets object, and to lazily populate the DataSet objects;
     *        depending on whether the dimension argument is a Dimension or a Hierarchy
     */
    public DataSets buildDataSets(IDimension dimension) 
    {
       // initRecords must have been called first, since the schema is taken from the cube there.
       if (m_Schema == null)
           throw new IllegalStateException("schema is null");

       DataSets datasets = m_DataSets.get(dimension);
       // Cached results are reused; building stores the new result in m_DataSets.
       if (datasets == null)
       {
           if (dimension instanceof Dimension)
               datasets = buildDimension(dimension);
           else
               datasets = buildHierarchy(dimension);
       }

        return datasets;
    }

	
    /**
     * Resolve groups and group names for the level, and build the unsorted named data sets. 
     * The data sets are also indexed by group value.
     * @param level the level to build the data sets
     * @param dataSetFactory the data set factory that will create the data sets
     * @return the data sets
     */
    private Map<Object, IDataSet> buildNamedSets(Level level, DataSetFactory dataSetFactory)
    {
        // Resolve the temporal, temporal difference, etcetera
    	level.resolve(m_PushContext, m_Schema);

        // Create the data sets, lazily initializing them as we see the records.
        Map<Object, IDataSet> groupKeyToDataSetMap = new HashMap<Object, IDataSet>();
        // Insertion order follows the first record seen for each group; sorting is left to
        // DataSets.
        Map<Object, IDataSet> result = new LinkedHashMap<Object, IDataSet>();
        int colIdx = level.getIndex();
        if (m_Records != null)
        {
            for (int id = 0;  id < m_Records.length;  ++id)
            {
                // Get the unique group that is derived from the level's data in that record.
                Object colData = m_Records[id].getData(colIdx);
                // Records whose column values map to the same group key land in one data set,
                // indexed by record position.
                Object groupKey = level.getGroup(colData);
                IDataSet ds = groupKeyToDataSetMap.get(groupKey);
                if (ds != null)
                {
                    ds.add(id);
                }
                else
                {
                    // groupName is unique but not yet sorted
                    ds = dataSetFactory.create(level, groupKey, level.getGroupName(colData));
                    ds.add(id);
                    groupKeyToDataSetMap.put(groupKey, ds);

                    // Also add to the ordered result map, keyed by group
					result.put(new SafeComparable((Comparable) groupKey), ds);
                }
            }
        }
		return result;
    }

    /**
     * Build the dimension using just one level's data.
     * @notes The dimension must have only one level in total
     */
    private DataSets buildDimension(IDimension dimension) 
    {
        // The dimension must have only one level in total.
        Level level = dimension.getLevel(0);

        // Resolve the temporal, temporal diff, etc. and build the data sets
        Map m = buildNamedSets(level, new DataSet.Factory());
    	
        // Sort the data sets if need be
        Comparator comparator = sortComparator(level);
        
        // Store the information
        DataSets datasets = new DataSets(dimension, m, comparator);
        // Cached under the dimension object itself, so lookups rely on IDimension equality.
        m_DataSets.put(dimension, datasets);

        return datasets;
    }
    
    /**
     * The comparator for a level's sort order, or null when the level is not sorted.
     */
    private static Comparator sortComparator(Level level)
    {
        String sortOrder = level.getSortOrder();
        if (GroupDefinition.isAscending(sortOrder))
            return DataSets.ASCENDING;
        else if (GroupDefinition.isDescending(sortOrder))
            return DataSets.DESCENDING;
        return null;
    }

    /**
     * Build the hierarchy level by level, starting at the leaf level.
     */
    private DataSets buildHierarchy(IDimension dimension) 
    {
        int levelCount = dimension.getLevelCount();

        // Start by resolving the leaf temporal data sets, and find a minimal index for a group from the leaf.
        Level level = dimension.getLevel(levelCount - 1);
        // The leaf level's map is reused and cleared at every parent level, so at the end it holds
        // only the top level's sets.
        Map namedSets = buildNamedSets(level, new HierarchyDataSet.Factory());
        
        // Add to an ArrayList to facilitate the iterating processing below.
        List leafSets = new ArrayList();
        leafSets.addAll(namedSets.values());
        int leafSize = leafSets.size();

        // Now create each parent level's data sets.
        for (int levIdx = levelCount - 2;  levIdx >= 0;  --levIdx)
        {
            // Each data set at the current level will be associated with the lowest record id
            // among the data set's children at the last level processed.
            level = dimension.getLevel(levIdx);
            level.resolve(m_PushContext, m_Schema);

            Map<Object, HierarchyDataSet> currentLevelGroups = new HashMap<Object, HierarchyDataSet>();
            namedSets.clear();

            for (int dsIdx = 0;  dsIdx < leafSize;  ++dsIdx)
            {
                HierarchyDataSet ds = (HierarchyDataSet) leafSets.get(dsIdx);
                Index groupIndex = ds.getIndex();
                // Empty child sets have no first record and get no parent.
                if (! groupIndex.isEmpty())
                {
                    int id;
                    // A child's first record stands for the whole child when finding its parent
                    // group, so all records of a child must share the parent group.
                    id = groupIndex.getFirst();

                    // Get the group whose first id properly associates it.
                    Object group = level.getGroup(m_Records[id]);
                    HierarchyDataSet parent = currentLevelGroups.get(group);
                    if (parent == null)
                    {
                        // groupName is unique
                        String groupName = level.getGroupName(m_Records[id]);

                        // Now, create the new data set with the group name.
                        parent = new HierarchyDataSet(level, group, groupName);
                        currentLevelGroups.put(group, parent);

                        // Parent sets are keyed by group name, unlike leaves keyed by group value;
                        // equal names for different groups would overwrite each other here.
                        namedSets.put(groupName, parent);
                    }

                    parent.addChild(ds);
                }
            }
            
            Comparator comparator = sortComparator(level);
            
            // Only the children of each parent are sorted here; the top level is ordered by
            // DataSets.
            if (comparator != null)
            {
                for (HierarchyDataSet hierarchyDataSet : currentLevelGroups.values())
                {
                    hierarchyDataSet.sort(comparator);
                }
            }

            // Set up the leaf arraylist for processing at the new level.
            leafSets.clear();
            leafSets.addAll(currentLevelGroups.values());
            leafSize = leafSets.size();
        }

        // Finally, save all the information from the top down.
        Comparator comparator = sortComparator(level);
        DataSets datasets = new DataSets(dimension, namedSets, comparator);
        m_DataSets.put(dimension, datasets);
        return datasets;
    }
 
	
    /* the data sets built for each dimension */
    private HashMap<IDimension, DataSets> m_DataSets = new HashMap<IDimension, DataSets>();
    
    /* the cube object that is associated with the cube data */
    private Cube m_Cube;

    /* the schema for this cube data */
    private DataSchema m_Schema;

    /* the context for this cube data */
    private PushContext m_PushContext;

    /* the array of records for this cube data */
    private DataRecord[] m_Records;

}
