/*
 * Runs the child runnables once per record of a repository datasource. run() resolves and loads
 * the datasource, sets its parameters on a push context and pushes data to a DL listener. The
 * listener caches column names and types when data starts. For each record it writes every column
 * as a formatted string property into one shared ScopedJobContext, then runs the children in
 * order. Child TaskExceptions cross the listener as RuntimeExceptions and are unwrapped again in
 * run().
 */
package com.alvator.v2.jobengine.job;

import ambience.etl.chore.ChoreFileObject;
import ambience.etl.chore.ChoreRepository;

import com.alvator.chore.JobContext;
import com.alvator.chore.model.DataLoop;
import com.alvator.chore.model.DataSource;
import com.alvator.chore.model.Parameter;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.IDataSource;
import com.alvator.ensemble.ds.DSUtil;

import java.util.Iterator;

/**
 * Runs the child tasks once for each record of a datasource.
 * 
 */

public class DataLoopRunnable extends CompositeRunnable {

	public static final String TYPE = "DataLoop";

	public void run(JobContext context) throws TaskException {
		context.debug(TYPE, "begin");

		DataSource dataSource = ((DataLoop) m_Task).getDataSource();

		String name = context.substitute(dataSource.getName());
		ChoreFileObject file = ChoreRepository.getFileJ(name);
		if (file == null) {
			String message = "Datasource not found: " + name;
			// A missing datasource is logged at info level but still raised as
			// NonRecoverableException.
			context.info(TYPE, message);
			throw new NonRecoverableException(message);
		}

		// One scope serves the whole loop, so each record overwrites the previous record's column
		// properties in it. Substitutions in this method still use the outer context.
		ScopedJobContext scope = new ScopedJobContext(context);
		try {

			// load the datasource

			IDataSource ds = DSUtil.load(file.toRMLFileObject());

			// set up arguments

			DefaultPushContext pc = new DefaultPushContext();
			Iterator<Parameter> parameterIterator = dataSource.getParameterIterator();
			while (parameterIterator.hasNext()) {
				Parameter parameter = parameterIterator.next();
				// Every parameter is passed, with no check of its enabled flag.
				pc.setParameter(parameter.getKey(), context.substitute(parameter.getValue()));
			}

			// stream data

			ds.pushTo(pc, new DL(scope));

		} catch (Exception e) {
			context.error(TYPE, "Datasource processing error: " + e);
			Throwable cause = e.getCause();
			// Only the direct cause is inspected. A child TaskException wrapped by processRecord
			// is rethrown as is, while other failures, or a TaskException wrapped twice, become
			// RecoverableException.
			if ((cause != null) && (cause instanceof TaskException))
				throw (TaskException) cause;
			throw new RecoverableException(e);
		}

		context.debug(TYPE, "end");
	}

	protected void runLoop(ScopedJobContext scope) throws TaskException {
		// Children run in the order they were added; the first TaskException stops the remaining
		// children for this record.
		Iterator<TaskRunnable> i = m_Run.iterator();
		while (i.hasNext()) {
			TaskRunnable run = i.next();
			run.run(scope);
		}
	}

	private class DL implements DataListener {

		public DL(ScopedJobContext scope) {
			m_Scope = scope;
		}

		@Override
		public void startData(IDataSource source) {
			m_Schema = source.getSchema();
			m_Names = new String[m_Schema.getColumnCount()];
			m_Types = new DataType[m_Schema.getColumnCount()];
			for (int i = 0; i < m_Names.length; i++) {
				m_Names[i] = m_Schema.getColumnName(i);
				m_Types[i] = m_Schema.getColumnType(i);
			}
		}

		@Override
		public void startGroup(DataGroup group) {
		}

		@Override
		public boolean processRecord(DataRecord record) {
			Object[] values = record.getData();
			if (values.length > 0)
				m_Scope.debug(TYPE, "processRecord " + values[0]);
			// Each record must hold at least as many values as the schema has columns. For
			// example, column "id" with value 7 sets property id to the schema's formatted text
			// for 7.
			for (int i = 0; i < m_Names.length; i++) {
				String s = m_Schema.format(m_Types[i], values[i]);
				m_Scope.setProperty(m_Names[i], s);
			}
			try {
				runLoop(m_Scope);
				return true;
			} catch (TaskException e) {
				// processRecord cannot throw checked exceptions, so the TaskException is carried
				// as the cause for run() to recover.
				throw new RuntimeException("Failed to process data.", e);
			}
		}

		@Override
		public void endGroup(DataGroup group) {
		}

		@Override
		public void endData(IDataSource source) {
		}

		private ScopedJobContext m_Scope;
		private DataSchema m_Schema;
		private String[] m_Names;
		private DataType[] m_Types;

	}

}
