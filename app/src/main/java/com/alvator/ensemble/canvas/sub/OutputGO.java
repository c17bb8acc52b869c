/*
 * OutputGO is the exit node of a sub-diagram and has one input port named "out". Its schema is the
 * union of the schemas of every node that feeds it, minus the columns in the discard set stored
 * under "Output_Discard". Its parameters are gathered from each incoming flow. The owning SubGO
 * and SubCompositeDiagram read their output from here.
 */
package com.alvator.ensemble.canvas.sub;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.data2.SchemaBuilder;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.GOUtil;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.InitialText;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OutputGO extends InOutGO
{
	public OutputGO()
	{
		In i = new In("out", 0.5);
		m_Ins.add(i);
		m_Text = InitialText.OutputGO();
	}

	public void buildDeleteSet(Set<Node> deleteSet)
	{
	}

	public DataSchema getSchema()
	{
		// Null means no upstream node gave any columns, and in that case no discard is applied.
		DataSchema schema = getOutputSchema();
		if (schema == null)
			return null;
		SchemaBuilder builder = new SchemaBuilder(schema);
		Set<String> discardSet =
			GOUtil.getDiscardSet(this, "Output_Discard");
		builder.discard(discardSet);
		return builder.getSchema();
	}

	private DataSchema getOutputSchema()
	{
		In i = getIn("out");
		List inflows = getFlowGOs(i);
		SchemaBuilder builder = new SchemaBuilder(true);
		for (Iterator iter = inflows.iterator(); iter.hasNext();)
		{
			DataFlowGO flow = (DataFlowGO) iter.next();
			// The start of every incoming flow must be an InOutGO, or this cast fails.
			InOutGO go = (InOutGO) flow.getStartGO();
			DataSchema schema = go.getSchema();
			if (schema != null)
				builder.union(schema);
		}
		DataSchema schema = builder.getSchema();
		// For example, if two flows arrive but both sources return a null schema, nothing is
		// unioned, the column count is 0, and null is returned.
		if (schema.getColumnCount() == 0)
			schema = null;
		return schema;
	}

	public void buildParameters(ArgumentMap aMap)
	{
		In i = getIn("out");
		List inflows = getFlowGOs(i);
		for (Iterator iter = inflows.iterator(); iter.hasNext();)
		{
			DataFlowGO flow = (DataFlowGO) iter.next();
			flow.buildParameters(aMap);
		}
	}
}
