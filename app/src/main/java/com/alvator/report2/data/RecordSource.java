/*
 * Wraps a parent data source and serves its name, description, type, schema and pushed rows, first
 * straight from the parent and, after tabulate(), from a DataTable built from it. tabulate() runs
 * once: it builds the table, drops the parent and makes a group source over the table.
 * setSortField() tabulates and then records a grouping of up to four columns. sortAndGroup() later
 * runs that grouping and stores the groups on the table, so it does nothing unless setSortField()
 * came first.
 */
package com.alvator.report2.data;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.grouping.GroupDataSource2;
import com.alvator.data2.grouping.GroupDefinition;

import java.util.concurrent.atomic.AtomicInteger;

public class RecordSource extends AbstractDataSource {
	private PushContext m_PushContext;
	private IDataSource m_ParentDataSource;
	private DataTable m_DataTable;
	private GroupDataSource2 m_GroupDataSource;

	/**
	 * Only the source is checked; the context is kept as given and passed to DataTable.build()
	 * when tabulating.
	 */
	public RecordSource(PushContext context, IDataSource source) {
		if(source == null) {
			throw new IllegalArgumentException("RecordSource received a null m_ParentDataSource");
		}

		m_PushContext = context;
		m_ParentDataSource = source;
	}

	public IDataSource getSource() {
		// Before tabulate() this is the parent and after it the table, since tabulate() nulls the
		// parent.
		return m_DataTable != null ? m_DataTable : m_ParentDataSource;
	}

	public void setSortField(String column1, String column2, String column3, String column4) {
		// Tabulating first makes sure m_GroupDataSource exists before group() is called on it.
		tabulate();
		GroupDefinition def = new GroupDefinition(column1, column2, column3, column4);
		m_GroupDataSource.group(def);
	}

	public void sortAndGroup(PushContext context) {
		if(m_DataTable != null && m_GroupDataSource.getGroupCount() > 0) {
			m_GroupDataSource.doGrouping(context);
			m_DataTable.setGroups(m_GroupDataSource.getGroups());
		}
	}

	public void tabulate() {
		if(m_DataTable == null) {
            int tab = m_TabulateId.incrementAndGet();
            m_Log.debug("Tabulating data begin " + tab);
            m_Log.info("Tabulating " + m_ParentDataSource.getType());
		    m_DataTable = DataTable.build(m_PushContext, m_ParentDataSource);
			m_Log.debug("Tabulating data end " + tab);
			m_DataTable.setDescription("");
			// From here on every getter and pushTo() take the table branch.
			m_ParentDataSource = null;
			m_GroupDataSource = new GroupDataSource2("ER", m_DataTable);
		}
	}

	public void dispose() {
		m_PushContext = null;
		m_ParentDataSource = null;
		m_DataTable = null;
		m_GroupDataSource = null;
	}

	@Override
	public String getName() {
		return m_DataTable != null ? m_DataTable.getName() : m_ParentDataSource.getName();
	}

	@Override
	public String getDescription() {
		return m_DataTable != null ? m_DataTable.getDescription() : m_ParentDataSource.getDescription();
	}

	@Override
	public String getType() {
		return m_DataTable != null ? m_DataTable.getType() : m_ParentDataSource.getType();
	}

	@Override
	public DataSchema getSchema() {
		return m_DataTable != null ? m_DataTable.getSchema() : m_ParentDataSource.getSchema();
	}

	@Override
	public void pushTo(PushContext context, DataListener listener) {
		if(m_DataTable != null) {
			m_DataTable.pushTo(context, listener);
		}
		else {
			m_ParentDataSource.pushTo(context, listener);
		}
	}

	private final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RecordSource.class);
	private static AtomicInteger m_TabulateId = new AtomicInteger();
}
