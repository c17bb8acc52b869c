/*
 * Stands for a nested flow by handing parameters, schema and pushing to an output source when one
 * is set. Without an output it falls back to the schema given to setSchema, an empty parameter
 * list and a push from a new NullDataSource. The parent and the diagram are only stored and
 * returned; nothing here reads them while pushing. Every field starts null after the no-argument
 * constructor and is filled through setters, usually by SubFlowDefinition.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.arch.IAdaptable;
import com.alvator.arch.IDirtyState;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.NullDataSource;
import com.alvator.ensemble.canvas.sub.SubCompositeDiagram;

import java.util.Collections;
import java.util.List;

public class SubFlowDataSource implements IDataSource
{
	private String m_Name;
	private String m_Description;
	/**
	 * Consulted only while no output is set; once an output exists, getSchema ignores it.
	 */
	private DataSchema m_Schema;
	private IDataSource m_Parent;
	private IDataSource m_Output;
	private SubCompositeDiagram m_Diagram;

	public SubFlowDataSource()
	{ }

	//-------------------------------------------------------------------------
	public void setName(String name)
	{
		m_Name = name;
	}

	//-------------------------------------------------------------------------
	public void setDescription(String description)
	{
		m_Description = description;
	}

	//---------------------------------------------------------------------
	@Override
	public String getName()
	{
		return m_Name;
	}

	//---------------------------------------------------------------------
	@Override
	public String getDescription()
	{
		return m_Description;
	}

	//---------------------------------------------------------------------
	@Override
	public String getType()
	{
		return "SubFlow";
	}

	//---------------------------------------------------------------------
	@Override
	public List<Parameter> getParameters()
	{
		// Collections.emptyList is immutable, so callers can't add parameters to a sub-flow that
		// has no output.
		if (m_Output != null)
			return m_Output.getParameters();
		else
			return Collections.emptyList();
	}

	//---------------------------------------------------------------------
	// IDataSource methods

	//---------------------------------------------------------------------
	@Override
	public DataSchema getSchema()
	{
		// The output's schema takes priority, so a schema passed to setSchema matters only until
		// an output is assigned.
		if (m_Output != null)
			return m_Output.getSchema();
		else
			return m_Schema;
	}

	//-------------------------------------------------------------------------
	public void setSchema(DataSchema schema)
	{
		m_Schema = schema;
	}

	//-------------------------------------------------------------------------
	public void setParent(IDataSource parent)
	{
		m_Parent = parent;
	}

	//-------------------------------------------------------------------------
	public void setOutput(IDataSource output)
	{
		m_Output = output;
	}

	//-------------------------------------------------------------------------
	public IDataSource getParent()
	{
		return m_Parent;
	}

	//-------------------------------------------------------------------------
	public IDataSource getOutput()
	{
		return m_Output;
	}

	//---------------------------------------------------------------------
	@Override
	public void pushTo(PushContext ctx, DataListener dl)
	{
		// The listener receives the output's events directly, with the output, not this object,
		// reported as their source.
		if (m_Output != null)
			m_Output.pushTo(ctx, dl);
		else {
			// A throwaway NullDataSource is pushed when there is no output, so a push is still
			// made instead of returning without calling the listener.
			IDataSource dummy = new NullDataSource();
			dummy.pushTo(ctx, dl);
		}
	}

	//-------------------------------------------------------------------------
	// IAdaptable methods

	//-------------------------------------------------------------------------
	@Override
	public <T> T getAdapter(Class<T> type)
	{
		if (type == IAdaptable.class) return type.cast(this);
		else if (type == IDirtyState.class) return type.cast(this);
		else return null;
	}

	//-------------------------------------------------------------------------
	public SubCompositeDiagram getDiagram()
	{
		return m_Diagram;
	}

	//-------------------------------------------------------------------------
	public void setDiagram(SubCompositeDiagram diagram)
	{
		m_Diagram = diagram;
	}
}
