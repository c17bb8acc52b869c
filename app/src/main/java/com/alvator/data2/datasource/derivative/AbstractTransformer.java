package com.alvator.data2.datasource.derivative;

import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.SchemaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Sits between the parent source and a listener, keeping the parent's retained columns and
 * appending each derivative's columns.
 */
abstract
class AbstractTransformer implements DataListener2 {



	public
	AbstractTransformer(DerivedDataSource dataSource, PushContext context,
		DataListener dataListener) {

		m_DataSource = dataSource;
		m_Context = context;
		m_DataListener = dataListener;
	}

	public
	<T> T getAdapter(Class<T> clazz) {

		if (clazz == IDataSource.class) {
			return clazz.cast(m_DataSource);
		}

		return null;
	}

/**
	Initializes the derivative contexts and builds the Data Schema.
*/
	public
	void startData(IDataSource source) {

		// Cleared first so a repeated push starts without contexts from the last one.
		m_Derivatives.clear();

		for (Derivative derivative : m_DataSource.m_Derivatives) {
			m_Derivatives.add(derivative.init(m_Context));
		}

		DataSchema parentSchema = source.getSchema();

		// Must follow the init loop, because buildSchema tests m_Derivatives to decide whether to
		// pass the parent schema through.
		m_Schema = buildSchema();
		m_ColumnCount = m_Schema.getColumnCount();

		// The listener hears startData before any context binds to the schemas.
		m_DataListener.startData(m_DataSource);

		for (DerivativeContext context : m_Derivatives) {
			context.startData(m_Context, parentSchema, m_Schema);
		}
	}

	public
	void startGroup(DataGroup dg) {
		m_DataListener.startGroup(dg);
	}

/*
Need to override for each transformer subclass.
*/
	public abstract
	boolean processRecord(DataRecord record);



	public
	void endGroup(DataGroup dg) {
		m_DataListener.endGroup(dg);
	}



	public
	void endData(IDataSource source) {

		for (DerivativeContext context : m_Derivatives) {
			context.endData();
		}

		m_DataListener.endData(m_DataSource);
		// The contexts are dropped after each push; startData rebuilds them.
		m_Derivatives.clear();
	}

/**
	<p>
	Extracts the schema from the parent data source (this
	should be called when the parent data source notifies us
	that it is about to start sending records.  At this point,
	the parent data source's schema is available).  Then, we
	want to apply the prefix function to all the columns that
	are being retained from the parent.  Finally, the schema
	contents from each of our DerivativeDataSources are appended
	to the schema.
	</p>
*/
	protected
	DataSchema buildSchema() {

		m_ParentSchema = m_DataSource.m_Parent.getSchema();

		// With no derivatives and no prefix this is the parent schema; with no derivatives but a
		// prefix the columns are renamed and none discarded, as PrefixTransformer keeps them all.
		if (m_Derivatives.size() == 0 && Prefix.EMPTY == m_DataSource.m_Prefix) {
			return m_ParentSchema;
		}

		// Parent indexes of the kept columns, in parent order.
		List<Integer> includes = new ArrayList<Integer>();
		int pos = 0;
		SchemaBuilder sb =
			new SchemaBuilder(m_ParentSchema.isCaseSensitive());
		int pcount = m_ParentSchema.getColumnCount();

		for (int pc = 0; pc < pcount; pc++) {

			String columnName = m_ParentSchema.getColumnName(pc);
			DataType columnType = m_ParentSchema.getColumnType(pc);
			DataAttributes attribs = m_ParentSchema.getAttributes(pc);

			if (m_Derivatives.size() == 0 || !m_DataSource.m_DiscardSet.contains(columnName)) {
				sb.add(
					m_DataSource.m_Prefix.apply(columnName), columnType,
					attribs);
				includes.add(new Integer(pos));
			}

			++pos;
		}

		m_ParentLookup = new int[includes.size()];
		// Stays true only when each kept column has the same index in both schemas; discarding
		// parent columns 1 of 0,1,2 gives lookup {0,2} and sets it false.
		m_InOrderLookup = true;

		for (int idx = 0; idx < m_ParentLookup.length; idx++) {
			m_ParentLookup[idx] = includes.get(idx).intValue();
			m_InOrderLookup &= m_ParentLookup[idx] == idx;
		}

		// Derivative columns follow all kept parent columns, in derivative order, with no prefix
		// applied here.
		for (Derivative derivative : m_DataSource.m_Derivatives) {
			int dcount = derivative.getColumnCount();

			for (int dc = 0; dc < dcount; dc++) {
				String columnName = derivative.getColumnName(dc);
				DataType columnType = derivative.getColumnType(dc);
				sb.add(new SchemaItem(columnName, columnType));
			}
		}

		return sb.getSchema();
	}

	protected List<DerivativeContext> m_Derivatives =
		new ArrayList<DerivativeContext>();

	protected int m_ColumnCount;
	protected DataSchema m_ParentSchema;
	protected DataSchema m_Schema;
	protected int[] m_ParentLookup;
	protected boolean m_InOrderLookup;
	protected final DerivedDataSource m_DataSource;
	protected final PushContext m_Context;
	protected final DataListener m_DataListener;
}
