package com.alvator.report2.logical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataException;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.RecordScope;
import com.alvator.report2.RenderContainer;
import com.alvator.report2.data.IDataCache;
import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.data.MasterDataCache;
import com.alvator.report2.data.function.Average;
import com.alvator.report2.data.function.Count;
import com.alvator.report2.data.function.Function;
import com.alvator.report2.data.function.Max;
import com.alvator.report2.data.function.Min;
import com.alvator.report2.data.function.StandardDeviation;
import com.alvator.report2.data.function.Sum;
import com.alvator.report2.data.function.Variance;
import com.alvator.report2.raw.model.Group;
import com.alvator.report2.raw.model.GroupHeader;
import com.alvator.report2.raw.model.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * DataListener that is bound to a specific Section.
 */
public class DataSink implements DataListener, Data, Function.IDataHolder, com.alvator.data2.Data
{
	/**
	 * The states advance in numeric order through one run; GROUP_HEADER, DETAIL and GROUP_FOOTER
	 * repeat per record and group, and repeatGroupHeaders briefly sets GROUP_HEADER then restores
	 * the prior value.
	 */
	public static final int STATE_PRE_HEADER = 1;
	public static final int STATE_HEADER = 2;
	public static final int STATE_GROUP_HEADER = 3;
	public static final int STATE_DETAIL = 4;
	public static final int STATE_GROUP_FOOTER = 5;
	public static final int STATE_FOOTER = 6;
	public static final int STATE_POST_FOOTER = 7;

	//-----------------------------------------
	// DataListener Interface
	//-----------------------------------------
    
	public DataSink(StreamedSectionRenderer renderer, Section section, String dataSourceName, PushContext context)
	{
		m_Renderer = renderer;
		m_Section = section;
		m_Name = dataSourceName;
		m_Context = context;
		// Stays PRE_HEADER until the first record or endData moves it to HEADER.
		m_State = STATE_PRE_HEADER;
	}
	
	public String getDataSourceName()
	{
		return m_Name;
	}
	
	public int getState()
	{
		return m_State;
	}

	public RecordScope getRecordScope()
	{
		return m_RecordScope;
	}

	/**
	 * Notifies of start of data.
	 * @param dataSource Data Source
	 */
	public void startData(IDataSource dataSource)
	{
		m_DataSource = dataSource;
		m_DataSchema = dataSource.getSchema();
		// A new scope per startData, bound to this data source's schema, so field lookups resolve
		// against the current columns.
		m_RecordScope = new RecordScope(m_DataSchema);
		m_RecordScope.setContext(m_Context);

		// Only a DataTable gets a master cache and table-backed aggregates; other sources leave
		// m_DataTable null, so the single-argument aggregate getters return Function.NULL.
		if (m_DataSource instanceof DataTable)
		{
			m_DataTable = (DataTable)m_DataSource;
			m_MasterDataCache = new MasterDataCache(this);

			// Register this cache under the data source name.
			RenderContainer.get(IDataCacheManager.class).putCache(m_Name, m_MasterDataCache);
		}
	}

	/**
	 * Notifies a group has started
	 * @param iGroup Data Group that has started
	 */
	public void startGroup(DataGroup iGroup)
	{
		// Save a list of all starting groups.
		m_ToDoGroups.add(iGroup);
	}

	//-----------------------------------------
	/**
	 * Process a DataTable record
	 * @param record Data record to process
	 * @return false if the current thread was interrupted
	 */
	public boolean processRecord(DataRecord record)
	{
		// The scope and current record must be set before any rendering below, because header and
		// detail expressions read them.
		m_RecordScope.setData(record.getData());
		m_CurrentRecord = record;
		// Starts at -1, so the first record makes it 0; the record index is zero based.
		m_CurrentIndex++;
		
		// The section header is rendered lazily on the first record, so it comes before any group
		// header or detail.
		if (m_CurrentIndex == 0)        // First record.
		{
			// Synchronize m_MasterDataCache when we switch states.
			m_State = STATE_HEADER;
			// sync pushes the new index to the master cache before rendering, so aggregates
			// evaluated in the header see record 0.
			sync();

			m_Renderer.renderSectionHeader();
		}

		// Render the headers of any groups started before this record.
		processToDo();

		// Synchronize m_MasterDataCache when we switch states.
		m_State = STATE_DETAIL;
		sync();

		m_Renderer.renderDetail(m_Section);

		// Interruption is checked only after the detail is rendered; returning false asks the
		// caller to stop pushing records.
		if (Thread.currentThread().isInterrupted())
		{
			m_Log.warn("Interrupt detected in processRecord");
			return false;
		}
		return true;
	}

	/**
	 * Notifies a group has ended
	 * @param group Data Group that has ended
	 */
	public void endGroup(DataGroup group)
	{
		// Group headers still queued must be rendered and pushed before the footer pops, otherwise
		// a group that starts and ends with no record in between would pop a stack it was never
		// pushed on.
		processToDo();

		// Render the footer for this group.
		int iLevel = group.getLevel();

		// If we found this group in the list.
		if (iLevel < m_Section.getGroupCount())
		{
			Group gnGroup = m_Section.getGroup(iLevel);
			// Set only while the footer renders, so getRepeatGroupHeadersHeight leaves out the
			// header of the group being closed.
			m_EndingGroup = gnGroup;

			m_State = STATE_GROUP_FOOTER;
			sync();

			m_Renderer.renderGroupFooter(gnGroup);

			// Levels at or above the section's group count have no footer to render but are still
			// popped below, keeping the stack matched with processToDo's pushes.
			m_EndingGroup = null;
		}

		// Pop the group from the stack.
		m_GroupStack.pop();
	}

	/**
	 * Notifies end of data.
	 * @param dataSource Data Source
	 */
	public void endData(IDataSource dataSource)
	{
		// No record was processed, so the section header hasn't been rendered yet.
		if (m_CurrentIndex == -1)
		{
			// Synchronize m_MasterDataCache when we switch states.
			m_State = STATE_HEADER;
			// With no records at all the header is still rendered here, so empty data gives header
			// then footer.
			sync();

			m_Renderer.renderSectionHeader();
		}

		// Synchronize m_MasterDataCache when we switch states.
		m_State = STATE_FOOTER;
		sync();

		// And then we can process the footer.
		m_Renderer.renderSectionFooter();

		// Per-run fields are cleared after the footer, so field access after endData finds no
		// record and logs a warning.
		m_State = STATE_POST_FOOTER;

		// Release the per-run data now that the data has ended.
		m_CurrentRecord = null;
		m_DataSchema = null;
		m_RecordScope = null;

		// Remove the cache from the cache manager.
		if (m_DataSource instanceof DataTable)
		{
			// Unregister this cache.
			RenderContainer.get(IDataCacheManager.class).removeCache(m_Name);
			// The cache is unregistered under the same name used in startData.
			m_MasterDataCache = null;
		}
	}

	//-----------------------------------------
	// Internal
	//-----------------------------------------
	private void sync()
	{
		// Sources that are not a DataTable have no master cache, so sync does nothing for them.
		if (m_MasterDataCache != null)
		{
			m_MasterDataCache.setRecordIndex(m_CurrentIndex);
		}
	}

	//-----------------------------------------
	private void processToDo()
	{
		// Every queued group is pushed, including levels the section has no Group for, so the
		// stack depth follows the data groups and endGroup's pop stays balanced.
		if (m_ToDoGroups.size() > 0)
		{
			// Render the header of each started group.
			for (DataGroup group : m_ToDoGroups)
			{
				// Add this group to the stack.
				m_GroupStack.push(group);

				int iLevel = group.getLevel();

				// If we found this group in the list.
				if (iLevel < m_Section.getGroupCount())
				{
					Group gnGroup = m_Section.getGroup(iLevel);

					m_State = STATE_GROUP_HEADER;
					// Marks the group being started so repeatGroupHeaders and the height sum skip
					// it during its own header render.
					m_StartingGroup = gnGroup;
					sync();

					m_Renderer.renderGroupHeader(gnGroup, false);

					m_StartingGroup = null;
				}
			}

			// Then clear our list.
			m_ToDoGroups.clear();
		}
	}

	//-----------------------------------------
	public void repeatGroupHeaders()
	{
		// Store the state up front, so that we can restore it later, because we're about to touch it.
		int iState = m_State;

		// Reverse the stack into a temporary one.
		Stack tmpStack = new Stack();
		// Popping into a temporary stack and popping back walks the groups outermost first while
		// leaving m_GroupStack in its original order.
		int iHeads = m_GroupStack.size();
		int x;
		for (x = 0; x < iHeads; x++)
		{
			tmpStack.push(m_GroupStack.pop());
		}
		// Then rebuild the current stack (in the correct order).
		for (x = 0; x < iHeads; x++)
		{
			GroupNode dgNode = (GroupNode) tmpStack.pop();

			// Restore the group onto the *official* stack.
			int iDepth = dgNode.getLevel();
			m_GroupStack.push(dgNode);

			if (iDepth < m_Section.getGroupCount())
			{
				Group gnGroup = m_Section.getGroup(iDepth);
				GroupHeader gnHeader = gnGroup.getGroupHeader();

				// If we found this group in the list.
				if ((gnHeader != null) && (gnHeader.isVisible()))
				{
					if (gnHeader.isRepeatSection() == true)
					{
						// A repeat header is skipped if this group's header is rendering now, is
						// already held on the paginator's keep list, or is already on this page.
						if (m_StartingGroup != gnGroup) // Only if we didn't just process the header.
						{
							if (!isOnKeepList(gnHeader)) // Only if we didn't just process the header as a keep.
							{
								if (!alreadyOnThisPage(gnHeader)) // Only if we didn't just render the header.
								{
									m_State = STATE_GROUP_HEADER;
									// keep-with-next is turned off for the repeated render and
									// then restored, so the header model is left as it was.
									boolean wasKeepWithNext = gnHeader.isKeepWithNext();
									gnHeader.setKeepWithNext(false);
									sync();
									m_Renderer.renderGroupHeader(gnGroup, true);
									gnHeader.setKeepWithNext(wasKeepWithNext);
								}
							}
						}
					}
				}
			}
		}

		// And then restore the original state.
		m_State = iState;
	}

	//-----------------------------------------
	/**
	 * Checks whether the paginator's outstanding keep list already contains this header.
	 *  
	 * @param gnHeader Group Header to check for
	 */
	public boolean isOnKeepList(GroupHeader gnHeader)
	{
		// The cast assumes the renderer is a PagedSectionRenderer; any other renderer throws
		// ClassCastException here.
		PagedSectionRenderer pager = ((PagedSectionRenderer) m_Renderer);
		return pager.isOnKeepList(gnHeader);
	}

	//-----------------------------------------
	/**
	 * Checks with the renderer's render context to see if we're already on the page or not.
	 * @param gnHeader
	 * @return
	 */
	public boolean alreadyOnThisPage(GroupHeader gnHeader)
	{
		return m_Renderer.getRenderContext().alreadyOnThisPage(gnHeader);
	}

	//-----------------------------------------
	/**
	 * Gets the total height of all repeating group headers.
	 */
	public int getRepeatGroupHeadersHeight()
	{
		// Sums the heights of visible repeating headers for all open groups, leaving out the group
		// now starting or ending; with an empty stack it is 0.
		int iExtra = 0;

		for (GroupNode dgNode : (Stack<GroupNode>) (Stack) m_GroupStack)
		{
			int iDepth = dgNode.getLevel();

			// If we found this group in the list.
			if (iDepth < m_Section.getGroupCount())
			{
				Group gnGroup = m_Section.getGroup(iDepth);
				GroupHeader gnHeader = gnGroup.getGroupHeader();

				if ((gnHeader != null) && (gnHeader.isVisible()) && (gnHeader.isRepeatSection() == true))
				{
					if (m_EndingGroup != gnGroup) // Only if we *aren't* in the middle of ending this group.
					{
						if (m_StartingGroup != gnGroup) // Or if we had just started the group.
						{
							iExtra += gnHeader.getHeight();
						}
					}
				}
			}
		}
		return iExtra;
	}

	//-----------------------------------------

	//-----------------------------------------
	// DataHolder Interface
	//-----------------------------------------
	/** Obtains an Object from the Data Source
	 * @param fieldName Field/Column Name
	 * @return data
	 */
	public Object getObject(String fieldName)
	{
		// A field name is found when the schema gives an index of 0 or more and a record is
		// current; otherwise null is returned and a warning logged.
		int index = m_DataSchema != null ? m_DataSchema.getColumnIndex(fieldName) : -1;
		if (index >= 0 && m_CurrentRecord != null)
		{
			return m_CurrentRecord.getData(index);
		}
		m_Log.warn("getObject: No object found: " + fieldName);
		return null;
	}

	/** Obtains a String from a Column of String Field
	 * @param fieldName Field/Column Name
	 * @return String value (or blankString if null data or not found)
	 */
	public String getString(String fieldName)
	{
		int index = m_DataSchema != null ? m_DataSchema.getColumnIndex(fieldName) : -1;
		if (index >= 0 && m_CurrentRecord != null)
		{
			Object value = m_CurrentRecord.getData(index);
			// A null column value becomes the empty string, the same as an unknown field.
			return value != null ? value.toString() : "";
		}
		m_Log.warn("getString: No object found: " + fieldName);
		return "";
	}
    
	/** Obtains the current active Data Record
	 * @return data
	 */
	public DataRecord getDataRecord()
	{
		return m_CurrentRecord;
	}
    
	/** Obtains the DataTable of the associated Data Source
	 * @return data table
	 */
	public DataTable getDataTable()
	{
		if (m_DataTable != null)
		{
			return m_DataTable;
		}
		if (m_DataSource == null)
		{
			m_Log.warn("getDataTable(): Datasource is null");
		}
		else
		{
			m_Log.warn("DataSource is a " + m_DataSource.getClass().getName()
				+ " - can't get as DataTable");
		}
		return null;
	}
    
	/** Returns the current active Group definition
	 * @return data
	 */
	public GroupNode getGroup()
	{
		if (m_GroupStack.size() > 0)
		{
			// The innermost open group is returned; with no open group the table's root group is
			// used, else null.
			Object groupNode = m_GroupStack.peek();
			if (groupNode instanceof GroupNode)
			{
				return (GroupNode) groupNode;
			}
		}
		if (m_DataTable != null)
		{
			return m_DataTable.getGroups();
		}
		return null;
	}
    
	/** Obtains the current active record # of the associated Data Source
	 * @return current record # (zero based)
	 */
	public int getRecordIndex()
	{
		// We want to return -1 when we haven't hit a record yet.
		return m_CurrentIndex;
	}
    
	/** Returns the # of records found by the associated Data Source
	 * @return number of records found
	 */
	public int getRecordCount()
	{
		if (m_DataTable != null)
		{
			return m_DataTable.getRecordCount();
		}
		m_Log.warn("getRecordCount: record count only available for DataTable");
		// Non-table sources report 0 records rather than failing.
		return 0;
	}
    
	//-----------------------------------------
	// Data Interface
	//-----------------------------------------
	/** Returns the recalculateable min function
	 * @param columnName code to eval
	 * @return Function
	 */
	public Function getMin(String columnName)
	{
		// Each single-argument aggregate works over this sink's table through the
		// Function.IDataHolder interface; an unknown column or non-table source gives
		// Function.NULL.
		if (m_DataTable != null)
		{
			int index=m_DataTable.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Min(this, index);
			}
			m_Log.warn("getMin: " + columnName + " not found");
		}
		else
		{
			m_Log.warn("getMin: function only available with a DataTable");
		}
		return Function.NULL;
	}
    
	/** Provides a Function that returns the min value of the column in the model
	 * @param modelName Model Name
	 * @param columnName column To evaluate
	 * @return Function (or NULL function if not found)
	 */
	public Function getMin(String modelName, String columnName)
	{
		// Each two-argument aggregate uses a named cache, which may be loaded on demand; a
		// DataException is logged and gives Function.NULL.
		try
		{
			IDataCache model = getCache(modelName);
			int index=model.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Min(model, index);
			}
			m_Log.warn("getMin(" + modelName + "," + columnName + ") not found");
		}
		catch (DataException e)
		{
			m_Log.warn("getMin(" + modelName + "," + columnName + ") : " + e);
		}
		return Function.NULL;
	}
    
	/** Returns the recalculateable max function
	 * @param columnName code to eval
	 * @return Function
	 */
	public Function getMax(String columnName)
	{
		if (m_DataTable != null)
		{
			int index=m_DataTable.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Max(this, index);
			}
			m_Log.warn("getMax: " + columnName + " not found");
		}
		else
		{
			m_Log.warn("getMax: function only available with a DataTable");
		}
		return Function.NULL;
	}

	/** Provides a Function that returns the max value of the column in the model
	 * @param modelName Model Name
	 * @param columnName column To evaluate
	 * @return Function (or NULL function if not found)
	 */
	public Function getMax(String modelName, String columnName)
	{
		try
		{
			IDataCache model = getCache(modelName);
			int index=model.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Max(model, index);
			}
			m_Log.warn("getMax(" + modelName + "," + columnName + ") not found");
		}
		catch (DataException e)
		{
			m_Log.warn("getMax(" + modelName + "," + columnName + ") : " + e);
		}
		return Function.NULL;
	}
    
	/** Returns the recalculateable count function
	 * @param columnName code to eval
	 * @return Function
	 */
	public Function getCount(String columnName)
	{
		if (m_DataTable != null)
		{
			int index=m_DataTable.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Count(this, index);
			}
			m_Log.warn("getCount: " + columnName + " not found");
		}
		else
		{
			m_Log.warn("getCount: function only available with a DataTable");
		}
		return Function.NULL;
	}

	/** Returns the recalculateable count function
	 * @param modelName model name
	 * @param columnName column to eval
	 * @return Function
	 */
	public Function getCount(String modelName, String columnName)
	{
		try
		{
			IDataCache model = getCache(modelName);
			int index=model.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Count(model, index);
			}
			m_Log.warn("getCount(" + modelName + "," + columnName + ") not found");
		}
		catch (DataException e)
		{
			m_Log.warn("getCount(" + modelName + "," + columnName + ") : " + e);
		}
		return Function.NULL;
	}
    
	/** Returns the recalculateable sum function
	 * @param columnName code to eval
	 * @return Function
	 */
	public Function getSum(String columnName)
	{
		if (m_DataTable != null)
		{
			int index=m_DataTable.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Sum(this, index);
			}
			m_Log.warn("getSum: " + columnName + " not found");
		}
		else
		{
			m_Log.warn("getSum: function only available with a DataTable");
		}
		return Function.NULL;
	}
    
	/** Provides a Function that returns the sum of a column in the model
	 * @param modelName Model Name
	 * @param columnName column To evaluate
	 * @return Function (or NULL function if not found)
	 */
	public Function getSum(String modelName, String columnName)
	{
		try
		{
			IDataCache model = getCache(modelName);
			int index=model.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Sum(model, index);
			}
			m_Log.warn("getSum(" + modelName + "," + columnName + ") not found");
		}
		catch (DataException e)
		{
			m_Log.warn("getSum(" + modelName + "," + columnName + ") : " + e);
		}
		return Function.NULL;
	}
    
	/** Returns the recalculateable average function
	 * @param columnName code to eval
	 * @return Function
	 */
	public Function getAverage(String columnName)
	{
		if (m_DataTable != null)
		{
			int index=m_DataTable.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Average(this, index);
			}
			m_Log.warn("getAverage: " + columnName + " not found");
		}
		else
		{
			m_Log.warn("getAverage: function only available with a DataTable");
		}
		return Function.NULL;
	}

	/** Provides a Function that returns the average value of the column in the model
	 * @param modelName Model Name
	 * @param columnName column To evaluate
	 * @return Function (or NULL function if not found)
	 */
	public Function getAverage(String modelName, String columnName)
	{
		try
		{
			IDataCache model = getCache(modelName);
			int index=model.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Average(model, index);
			}
			m_Log.warn("getAverage(" + modelName + "," + columnName + ") not found");
		}
		catch (DataException e)
		{
			m_Log.warn("getAverage(" + modelName + "," + columnName + ") : " + e);
		}
		return Function.NULL;
	}

	/** Returns the recalculateable variance function
	 * @param columnName code to eval
	 * @return Function
	 */
	public Function getVariance(String columnName)
	{
		if (m_DataTable != null)
		{
			int index=m_DataTable.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Variance(this, index);
			}
			m_Log.warn("getVariance: " + columnName + " not found");
		}
		else
		{
			m_Log.warn("getVariance: function only available with a DataTable");
		}
		return Function.NULL;
	}

	/** Provides a Function that returns the variance of a column in the model
	 * @param modelName Model Name
	 * @param columnName column To evaluate
	 * @return Function (or NULL function if not found)
	 */
	public Function getVariance(String modelName, String columnName)
	{
		try
		{
			IDataCache model = getCache(modelName);
			int index=model.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new Variance(model, index);
			}
			m_Log.warn("getVariance(" + modelName + "," + columnName + ") not found");
		}
		catch (DataException e)
		{
			m_Log.warn("getVariance(" + modelName + "," + columnName + ") : " + e);
		}
		return Function.NULL;
	}
    
	/** Returns the recalculateable standardDeviation function
	 * @param columnName code to eval
	 * @return Function
	 */
	public Function getStandardDeviation(String columnName)
	{
		if (m_DataTable != null)
		{
			int index=m_DataTable.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new StandardDeviation(this, index);
			}
			m_Log.warn("getStandardDeviation: " + columnName + " not found");
		}
		else
		{
			m_Log.warn("getStandardDeviation: function only available with a DataTable");
		}
		return Function.NULL;
	}

	/** Provides a Function that returns the Standard Deviation of a column in the model
	 * @param modelName Model Name
	 * @param columnName column To evaluate
	 * @return Function (or NULL function if not found)
	 */
	public Function getStandardDeviation(String modelName, String columnName)
	{
		try
		{
			IDataCache model = getCache(modelName);
			int index=model.getColumnIndex(columnName);
			if (index >= 0)
			{
				return new StandardDeviation(model, index);
			}
			m_Log.warn("getStandardDeviation(" + modelName + "," + columnName + ") not found");
		}
		catch (DataException e)
		{
			m_Log.warn("getStandardDeviation(" + modelName + "," + columnName + ") : " + e);
		}
		return Function.NULL;
	}
    
	//-----------------------------------------
	/** Utility method to obtain the DataCache model, loading it if necessary.
	 * @param modelName Associated Model Name
	 * @return model (else throws an exception)
	 */
	private IDataCache getCache(String modelName) throws DataException
	{
		IDataCache cache = null;

		IDataCacheManager cacheMgr = RenderContainer.get(IDataCacheManager.class);
			
		// An existing cache, such as another sink's master cache registered in startData, is
		// reused; otherwise it is loaded from the model's properties.
		if (cacheMgr.hasCache(modelName) == true)
		{
			cache = cacheMgr.getCache(modelName);
		}
		else
		{
			DataHolder theProperties = new DataHolder(modelName);
			cache = cacheMgr.loadCache(modelName, theProperties.getProperties());
		}
    
		return cache;
	}

	// Data
	private StreamedSectionRenderer m_Renderer;
	private String m_Name;
	private IDataSource m_DataSource;
	private DataTable m_DataTable;
	private DataSchema m_DataSchema;
	private PushContext m_Context;

	private Section m_Section;
	private List<DataGroup> m_ToDoGroups = new ArrayList<DataGroup>();
	private Stack<DataGroup> m_GroupStack = new Stack<DataGroup>();
	private DataRecord m_CurrentRecord;
	private RecordScope m_RecordScope;
	private int m_CurrentIndex = -1;
	private Group m_StartingGroup; // Used for avoiding repeat headers on page if starting.
	private Group m_EndingGroup; // Used for avoiding repeat headers on page if ending.
	private int m_State;

	private MasterDataCache m_MasterDataCache;

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DataSink.class);
}
