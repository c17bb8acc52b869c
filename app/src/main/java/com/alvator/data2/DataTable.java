package com.alvator.data2;

import com.alvator.arch.IAdaptable;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.RangedFunction;
import com.alvator.data2.function.RecordFunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

public final class DataTable extends AbstractDataSource {

	public static DataTable build(IDataSource source){
		return build(new DefaultPushContext(), source);
	}
	
	public static DataTable build(IDataSource source, IDataSource owner){
		return build(new DefaultPushContext(), source, owner);
	}

	public static DataTable build(PushContext context, IDataSource source){
		// A DataTable is returned as is, not copied, so the caller shares its records and groups
		// with the source.
		if(source instanceof DataTable){
			return (DataTable)source;
		}
		Builder builder = new Builder(context);
		source.pushTo(context, builder);
		return builder.getTable();
	}

	public static DataTable build(PushContext context, IDataSource source, IDataSource owner){
		if(source instanceof DataTable){
			return (DataTable)source;
		}
		// Passing the owner makes getAdapter(IDataSource) on this builder answer with the owner
		// instead of the table being built.
		Builder builder = new Builder(context, owner);
		source.pushTo(context, builder);
		return builder.getTable();
	}

	/**
	 * Rebuilds a pushed stream into a DataTable: records go into one flat list and each group
	 * keeps the start and stop indexes of its span.
	 */
	public static class Builder implements DataListener2 {

		public Builder(PushContext context){
			m_Context = context;
		}

		public Builder(PushContext context, IDataSource owner){
			m_Context = context;
			m_Owner = owner;
		}

		@Override
		public <T> T getAdapter(Class<T> adapterClass){
			if(adapterClass == IDataSource.class){
				if(m_Owner != null){
					return adapterClass.cast(m_Owner);
				} else {
					return adapterClass.cast(m_Table);
				}
			}
			return null;
		}

		@Override
		public void startData(IDataSource source){
			// A second startData on the same builder reuses the table and only replaces name and
			// schema; the records collected so far stay in the list.
			if(m_Table == null){
				m_Table = new DataTable(source.getName(), source.getSchema());
			} else {
				m_Table.m_Name = source.getName();
				m_Table.m_Schema = source.getSchema();
			}
			m_Table.m_Root = new GroupNode();
			m_Groups.push(m_Table.m_Root);
		}
		
		@Override
		public void startGroup(DataGroup group){
			GroupNode parent = (GroupNode)m_Groups.peek();
			GroupNode child = new GroupNode(parent, group.getName());
			// The group's start is the index the next record will take, so a group that receives
			// no records ends with stop = start - 1, an empty span.
			child.setStart(m_Records.size());
			m_Groups.push(child);
		}

		@Override
		public boolean processRecord(DataRecord record){
			// The record is kept even when the push is aborted; only the following records are
			// refused.
			m_Records.add(record);
			if(m_Context.isAborted()){
				return false;
			}
			return true;
		}

		@Override
		public void endGroup(DataGroup newGroup){
			GroupNode group = (GroupNode)m_Groups.pop();
			// Stop is inclusive: after records 0..4 the last index is 4, so a group that began at
			// 2 covers 2..4.
			group.setStop(m_Records.size() - 1);
		}

		@Override
		public void endData(IDataSource source){
			m_Groups.clear();
			DataRecord[] records = new DataRecord[m_Records.size()];
			m_Records.toArray(records);
			m_Table.m_Records = records;
			// The root always spans every record, 0..length-1, whatever groups were pushed, so for
			// no records it is 0..-1.
			m_Table.m_Root.setStart(0);
			m_Table.m_Root.setStop(records.length - 1);
		}

		public DataTable getTable(){
			// Until endData has run the table has no records, and this assertion fails when
			// assertions are enabled.
			assert m_Table == null || m_Table.m_Records != null: "Records is null";
			return m_Table;
		}
		
		private DataTable m_Table;
		private List<DataRecord> m_Records = new ArrayList<DataRecord>();
		private Stack<DataGroup> m_Groups = new Stack<DataGroup>();
		private IDataSource m_Owner;
		private final PushContext m_Context;
	}

	protected String m_Name;
	protected String m_Description;
	protected DataSchema m_Schema;
	protected DataRecord[] m_Records;
	protected GroupNode m_Root;

	protected DataTable(){
	}

	protected DataTable(String name, DataSchema schema){
		m_Name = name;
		m_Schema = schema;
	}

	/**
	 * Shares the records array and group tree with src; the description is not carried over.
	 */
	protected DataTable(DataTable src){
		m_Name = src.m_Name;
		m_Schema = src.m_Schema;
		m_Records = src.m_Records;
		m_Root = src.m_Root;
	}

	public DataTable(String name, DataSchema schema, DataRecord[] records){
		m_Name = name;
		setRecords(schema, records);
	}

	public int hashCode(){
		// XOR makes the hash independent of record order, and two identical records cancel each
		// other out.
		int hash = m_Records.length;
		for(int i = 0; i < m_Records.length; i++){
			hash ^= m_Records[i].hashCode();
		}
		return hash;
	}

	@Override
	public <T> T getAdapter(Class<T> adapterClass){
		if(adapterClass == IAdaptable.class){
			return adapterClass.cast(this);
		}
		return null;
	}

	/*
	 * IDSNode
	 */
	public String getName(){
		return m_Name;
	}

	public void setName(String name){
		m_Name = name;
	}

	/*
	 * IDataSource
	 */
	public String getType(){
		return "DataTable";
	}

	public DataSchema getSchema(){
		return m_Schema;
	}

	public int getColumnIndex(String columnName){
		return m_Schema.getColumnIndex(columnName);
	}

	/*
	 * IDSNode
	 */
	public void setDescription(String description){
		m_Description = description;
	}

	public String getDescription(){
		return m_Description;
	}

	/*
	 * IDataSet
	 */
	public void setRecords(DataSchema schema, DataRecord[] records){
		assert schema != null: "Schema is null";
		assert records != null: "Records is null";
		m_Schema = schema;
		m_Records = records;
		// Any group tree is replaced by a single root over all records; an empty array gives
		// 0..-1.
		m_Root = new GroupNode(0, records.length - 1);
	}

	public int getRecordCount(){
		return m_Records.length;
	}

	public DataRecord getRecord(int row){
		return m_Records[row];
	}

	public DataRecord[] getRecords(){
		return m_Records;
	}

	public DataTable subTable(int offset, int length){
		// Throws when offset + length runs past the end of the records; the copy is shallow and
		// has no groups.
		DataRecord[] records = new DataRecord[length];
		System.arraycopy(m_Records, offset, records, 0, records.length);
		return new DataTable(m_Name, m_Schema, records);
	}

	/*
	 * Search the table for the unique values found in the specified column.
	 * Null values are not included. The unique values are returned in sorted order.
	 */
	public Object[] getUniqueValues(String columnName){
		return getUniqueValues(getColumnIndex(columnName));
	}

	public Object[] getUniqueValues(int column){
		if(column >= 0){
			// A TreeSet sorts by natural order, so the values need to be mutually Comparable.
			Set<Object> set = new TreeSet<Object>();
			for(int i = 0; i < m_Records.length; i++){
				Object value = m_Records[i].getData(column);
				if(value != null){
					set.add(value);
				}
			}
			Object[] uniq = new Object[set.size()];
			set.toArray(uniq);
			return uniq;
		} else {
			return new Object[0];
		}
	}

	/*
	 * Search the table for the unique values found in the specified column.
	 * Null values are not included. The unique values are returned in their order of
	 * appearance in the data.
	 */
	public Object[] getUniqueValuesInOriginalOrder(int column){
		if(column >= 0){
			Set<Object> set = new LinkedHashSet<Object>();
			for(int i = 0; i < m_Records.length; i++){
				Object value = m_Records[i].getData(column);
				if(value != null){
					set.add(value);
				}
			}
			Object[] uniq = new Object[set.size()];
			set.toArray(uniq);
			return uniq;
		} else {
			return new Object[0];
		}
	}

	/*
	 * Search the table for the unique values found in the specified column.
	 * Null values are included. The unique values are returned in sorted order.
	 * and null is the first entry in the list.
	 */
	public Object[] getUniqueValuesIncludingNull(int column){
		if(column >= 0){
			Set<Object> set = new TreeSet<Object>();
			boolean hasNulls = false;
			for(int i = 0; i < m_Records.length; i++){
				Object value = m_Records[i].getData(column);
				if(value != null){
					set.add(value);
				} else {
					hasNulls = true;
				}
			}
			if(hasNulls == true){
				Object[] uniq = new Object[set.size() + 1];
				// Slot 0 is left null so that null comes first, ahead of the sorted values.
				System.arraycopy(set.toArray(), 0, uniq, 1, set.size());
				return uniq;
			} else {
				Object[] uniq = new Object[set.size()];
				set.toArray(uniq);
				return uniq;
			}
		} else {
			return new Object[0];
		}
	}

	public Object[] getValues(String columnName){
		return getValues(getColumnIndex(columnName));
	}

	public Object[] getValues(int column){
		if(column >= 0){
			Object[] values = new Object[m_Records.length];
			for(int i = 0; i < values.length; i++){
				values[i] = m_Records[i].getData(column);
			}
			return values;
		} else {
			return new Object[0];
		}
	}

	public Map<Object, Integer> getOccurrences(int column){
		// The TreeMap also counts null values, which sort ahead of the others in natural order;
		// an unknown column gives an empty map.
		Map<Object, Integer> occ = new TreeMap<Object, Integer>(new Comparator<Object>(){
			@SuppressWarnings("unchecked")
			public int compare(Object a, Object b){
				if(a == null){
					return b == null ? 0 : -1;
				}
				if(b == null){
					return 1;
				}
				return ((Comparable<Object>)a).compareTo(b);
			}
		});
		if(column >= 0){
			for(int i = 0; i < m_Records.length; i++){
				Object value = m_Records[i].getData(column);
				Integer count = occ.get(value);
				if(count == null){
					occ.put(value, 1);
				} else {
					occ.put(value, count + 1);
				}
			}
		}
		return occ;
	}

	public Object lookup(String keyColumnName, Object keyValue, String valueColumnName) throws DataException {
		int keyColumn = m_Schema.getColumnIndex(keyColumnName);
		int valueColumn = m_Schema.getColumnIndex(valueColumnName);
		if(keyColumn < 0 || valueColumn < 0){
			return null;
		}
		DataType keyColumnType = m_Schema.getColumnType(keyColumn);
		// Narrowing converts the key to the column's type first, so for example a String key can
		// match a number column; a null result fails on equals.
		Object keyObject = m_Schema.narrow(keyColumnType, keyValue);
		for(int i = 0; i < m_Records.length; i++){
			if(keyObject.equals(m_Records[i].getData(keyColumn))){
				return m_Records[i].getData(valueColumn);
			}
		}
		return null;
	}

	public DataRecord lookupRecord(String keyColumnName, Object keyValue) throws DataException {
		int keyColumn = m_Schema.getColumnIndex(keyColumnName);
		if(keyColumn < 0){
			return null;
		}
		DataType keyColumnType = m_Schema.getColumnType(keyColumn);
		Object key = m_Schema.narrow(keyColumnType, keyValue);
		for(int i = 0; i < m_Records.length; i++){
			if(key.equals(m_Records[i].getData(keyColumn))){
				return m_Records[i];
			}
		}
		return null;
	}

	/*
	 * Search the specified tree node for the specified value in the specified column. Return the index of the
	 * first record that has the value. Return -1 otherwise.
	 */
	public int seek(GroupNode group, int column, Object seekValue){
		int offset = group.getStart();
		// The group stop is an inclusive index, not a length.
		int length = group.getStop();
		for(int i = offset; i <= length; i++){
			if(seekValue.equals(m_Records[i].getData(column))){
				return i;
			}
		}
		return -1;
	}

	/*
	 * Search the entire table for the specified value in the specified column starting from the specified
	 * offset.
	 * Return the index of the first record that has the value. Return -1 otherwise.
	 */
	public int seek(int offset, int column, Object seekValue){
		int length = m_Records.length - 1;
		for(int i = offset; i <= length; i++){
			if(seekValue.equals(m_Records[i].getData(column))){
				return i;
			}
		}
		return -1;
	}

	/*
	 * Select all records in the current subtable with the specified value in the specified column. The new
	 * table is returned.
	 * Note: The original subtable is not affected.
	 */
	public DataTable select(GroupNode group, int column, Object value){
		List<DataRecord> records = new ArrayList<DataRecord>();
		int offset = group.getStart();
		int length = group.getStop();
		for(int i = offset; i <= length; i++){
			Object colValue = m_Records[i].getData(column);
			if(value == null){
				if(colValue == null){
					records.add(m_Records[i]);
				}
			} else if(value.equals(colValue)){
				records.add(m_Records[i]);
			} else if(value instanceof Number && colValue instanceof Number){
				if(((Number)value).doubleValue() == ((Number)colValue).doubleValue()){
					records.add(m_Records[i]);
				}
			}
		}
		DataTable table = new DataTable(m_Name, m_Schema);
		table.m_Records = new DataRecord[records.size()];
		records.toArray(table.m_Records);
		// The new table has one flat group, whatever the groups of the source were.
		table.m_Root = new GroupNode(0, records.size() - 1);
		return table;
	}

	/*
	 * Apply the specified function to the specified column in the data.
	 */
	public Object apply(Function function, GroupNode group, int column){
		int offset = group.getStart();
		int length = group.getStop();
		if(function instanceof RecordFunction){
			RecordFunction r = (RecordFunction)function;
			// A RecordFunction receives the whole record together with the column index, while
			// other functions receive only the cell value.
			r.setColumnIndex(column);
			for(int i = offset; i <= length; i++){
				function.update(m_Records[i]);
			}
		} else {
			for(int i = offset; i <= length; i++){
				function.update(m_Records[i].getData(column));
			}
		}
		return function.getResult(); // Be sure to call getResult() to flush out all remaining values
	}

	public void setRange(RangedFunction function, GroupNode group, int column){
		int offset = group.getStart();
		int length = group.getStop();
		// For a span of 2..4 the array holds 3 values, with index 0 taken from record 2.
		Object[] range = new Object[length - offset + 1];
		for(int i = offset; i <= length; i++){
			range[i - offset] = m_Records[i].getData(column);
		}
		function.setRange(range);
	}

	/*
	 * Search the sub-tree for the maximum value of the specified column
	 */
	public Object max(GroupNode group, int column){
		Object result = null;
		DataType type = m_Schema.getColumnType(column);
		int offset = group.getStart();
		int length = group.getStop();
		// An empty span gives null; min has no such check, but its loop simply does not run.
		if(offset > length){
			return null;
		}
		for(int i = offset; i <= length; i++){
			Object value = m_Records[i].getData(column);
			// Until a non-null value is found, the result follows each value read, nulls included.
			if(result == null){
				result = value;
			} else if(value != null){
				if(type.compare(value, result) > 0){
					result = value;
				}
			}
		}
		return result;
	}

	/*
	 * Search the sub-tree for the minimum value of the specified column
	 */
	public Object min(GroupNode group, int column){
		Object result = null;
		DataType type = m_Schema.getColumnType(column);
		int offset = group.getStart();
		int length = group.getStop();
		for(int i = offset; i <= length; i++){
			Object value = m_Records[i].getData(column);
			if(result == null){
				result = value;
			} else if(value != null){
				if(type.compare(value, result) < 0){
					result = value;
				}
			}
		}
		return result;
	}

	/*
	 * Sum the values in the specified column. Decimal columns are summed exactly as BigDecimal; other numeric
	 * columns are summed using IEEE 754 floating point, so don't expect an exact sum of those values.
	 */
	public Number sum(GroupNode group, int column){
		DataType type = m_Schema.getColumnType(column);
		// DECIMAL is tested first because, like the other numeric types, it may also report
		// isNumeric, and it must be summed exactly.
		if(type == DataType.DECIMAL){
			BigDecimal sum = new BigDecimal(0);
			int offset = group.getStart();
			int length = group.getStop();
			for(int i = offset; i <= length; i++){
				BigDecimal vd = (BigDecimal)m_Records[i].getData(column);
				if(vd != null){
					sum = sum.add(vd);
				}
			}
			return sum;
		}
		if(type.isNumeric()){
			double sum = 0;
			int offset = group.getStart();
			int length = group.getStop();
			for(int i = offset; i <= length; i++){
				Number value = (Number)m_Records[i].getData(column);
				if(value != null){
					sum += value.doubleValue();
				}
			}
			return sum;
		}
		return null;
	}

	/*
	 * Sum the dates in the specified column to obtain time, measured in milliseconds, since midnight January 1,
	 * 1970
	 */
	public Number sumDates(GroupNode group, int column){
		long sum = 0L;
		int offset = group.getStart();
		int length = group.getStop();
		for(int i = offset; i <= length; i++){
			Date value = (Date)m_Records[i].getData(column);
			if(value != null){
				// Epoch milliseconds are added as a long, so the total can overflow with many
				// large dates.
				sum += value.getTime();
			}
		}
		return sum;
	}

	/*
	 * Determine the average value of the specified column
	 */
	public Number average(GroupNode group, int column){
		DataType type = m_Schema.getColumnType(column);
		if(type == DataType.DATE){
			// Counts only non-null values; a zero count gives NaN or Infinity in double division.
			return sumDates(group, column).doubleValue() / count(group, column).doubleValue();
		}
		if(type == DataType.DECIMAL){
			long count = count(group, column).longValue();
			// A zero count would make the BigDecimal division throw, so it gives NaN as for the
			// other numeric types.
			if(count == 0){
				return new Double(Double.NaN);
			}
			return ((BigDecimal)sum(group, column)).divide(new BigDecimal(count),
					DecimalHelper.MATH_CONTEXT);
		}
		if(type.isNumeric()){
			return sum(group, column).doubleValue() / count(group, column).doubleValue();
		}
		return null;
	}

	/*
	 * Count the non-null values in the specified column
	 */
	public Long count(GroupNode group, int column){
		int count = 0;
		int offset = group.getStart();
		int length = group.getStop();
		for(int i = offset; i <= length; i++){
			Object value = m_Records[i].getData(column);
			if(value != null){
				count++;
			}
		}
		return (long)count;
	}

	/*
	 * Compute the variance of the values in the specified column. Non-null values only are considered.
	 */
	public Number variance(GroupNode group, int column){
		DataType type = m_Schema.getColumnType(column);
		if(type == DataType.DECIMAL){
			int count = count(group, column).intValue();
			// BigDecimal has no NaN, so fewer than 2 values give a Double NaN, as for other numeric
			// columns.
			if(count < 2){
				return new Double(Double.NaN);
			}
			BigDecimal bc = new BigDecimal(count - 1);
			BigDecimal average = (BigDecimal)average(group, column);
			BigDecimal variance = new BigDecimal(0.0d);
			int offset = group.getStart();
			int length = group.getStop();
			for(int i = offset; i <= length; i++){
				Object value = m_Records[i].getData(column);
				if(value != null){
					if(value instanceof BigDecimal){
						BigDecimal bd = (BigDecimal)value;
						variance = variance.add(bd.subtract(average).pow(2));
					}
				}
			}
			return variance.divide(bc, DecimalHelper.MATH_CONTEXT);
		}
		if(type.isNumeric()){
			int count = count(group, column).intValue();
			if(count < 2){
				return new Double(Double.NaN);
			}
			double average = average(group, column).doubleValue();
			double variance = 0.0d;
			int offset = group.getStart();
			int length = group.getStop();
			for(int i = offset; i <= length; i++){
				Object value = m_Records[i].getData(column);
				if(value != null){
					if(value instanceof Number){
						Number number = (Number)value;
						variance += Math.pow(number.doubleValue() - average, 2);
					}
				}
			}
			// Sample variance, dividing by n-1: for 2, 4 and 6 the mean is 4, giving (4+0+4)/2 =
			// 4.
			return variance / (count - 1);
		}
		return null;
	}

	/*
	 * Compute the standard deviation of the values in the specified column. Non-null values only are
	 * considered.
	 */
	public Number standardDeviation(GroupNode group, int column){
		Number variation = variance(group, column);
		if(variation != null){
			DataType type = m_Schema.getColumnType(column);
			if(type == DataType.DECIMAL && variation instanceof BigDecimal){
				// The square root is taken in double precision, so exactness is lost for DECIMAL
				// columns.
				variation = new BigDecimal(Math.sqrt(variation.doubleValue()));
			} else {
				variation = Math.sqrt(variation.doubleValue());
			}
		}
		return variation;
	}

	/*
	 * IDataSource interface
	 */
	public void pushTo(PushContext context, DataListener dataWriter){
		dataWriter.startData(this);
		// Without child groups every record is pushed flat; the root group itself is never
		// reported with startGroup.
		if(m_Root.hasChildren()){
			Iterator<GroupNode> iterator = m_Root.getChildIterator();
			while(iterator.hasNext()){
				GroupNode node = iterator.next();
				if(!processNode(node, dataWriter)){
					break;
				}
			}
		} else {
			for(int i = 0; i < m_Records.length; i++){
				if(!dataWriter.processRecord(m_Records[i])){
					break;
				}
			}
		}
		dataWriter.endData(this);
	}

	public void setGroups(GroupNode root){
		m_Root = root;
	}

	public GroupNode getGroups(){
		return m_Root;
	}

	protected boolean processNode(GroupNode node, DataListener listener){
		boolean success = true;
		listener.startGroup(node);
		if(node.hasChildren()){
			Iterator<GroupNode> iterator = node.getChildIterator();
			while(iterator.hasNext()){
				GroupNode child = iterator.next();
				// A refused record stops the whole traversal, yet endGroup is still sent for every
				// group that was started.
				if(!processNode(child, listener)){
					success = false;
					break;
				}
			}
		} else {
			int offset = node.getStart();
			int length = node.getStop();
			for(int i = offset; i <= length; i++){
				if(!listener.processRecord(getRecord(i))){
					success = false;
					break;
				}
			}
		}
		listener.endGroup(node);
		return success;
	}

	public String toString(){
		StringBuilder buffer = new StringBuilder();
		buffer.append("DataTable(" + m_Records.length + "){");
		buffer.append('\n');
		// Only the first 10 records are printed, so large tables do not produce huge strings.
		for(int i = 0; i < Math.min(10, m_Records.length); i++){
			buffer.append(m_Records[i]);
			buffer.append('\n');
		}
		buffer.append('}');
		return buffer.toString();
	}

}
