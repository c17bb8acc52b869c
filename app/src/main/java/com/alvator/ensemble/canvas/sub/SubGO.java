/*
 * SubGO is a node on a parent diagram with ports named "in" and "out", and it holds a nested
 * SubCompositeDiagram. Its input schema is the schema of the single upstream node. Its output
 * schema, and the parameters it builds, come from the nested OutputGO. The nested InputGO gets its
 * parameters back through buildInputParameters. setSubDiagram creates the Owns link that both this
 * class and the nested diagram use to find each other.
 */
package com.alvator.ensemble.canvas.sub;

import com.alvator.canvas.corego.Diagram;
import com.alvator.canvas.corego.INestedDiagramHolder;
import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelType;
import com.alvator.canvas.graph.Relationship;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.InitialText;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SubGO extends InOutGO implements INestedDiagramHolder
{
	public SubGO()
	{
		In in = new In("in", 0.5);
		in.setWidthToMatchLabel("data");
		m_Ins.add(in);
		m_Outs.add(new Out("out", 0.5));
		m_Text = InitialText.SubFlowGO();
	}

	/**
	 * This field caches the nested diagram and is filled lazily from the outgoing Owns
	 * relationships.
	 */
	private SubCompositeDiagram m_Diagram;

	public Diagram getNestedDiagram()
	{
		return getSubDiagram();
	}

	/**
	 * If no owned SubCompositeDiagram exists, the field stays null and the search runs again on
	 * the next call.
	 */
	public SubCompositeDiagram getSubDiagram()
	{
		if (m_Diagram == null)
		{
			for (Node owned : getOutRelCol(RelType.Owns).getTargetElements())
			{
				if (owned instanceof SubCompositeDiagram)
				{
					m_Diagram = (SubCompositeDiagram) owned;
					break;
				}
			}
		}
		return m_Diagram;
	}

	/**
	 * The Owns relationship is what SubCompositeDiagram.getSubGO follows back to this node.
	 */
	public void setSubDiagram(SubCompositeDiagram newVal)
	{
		m_Diagram = newVal;
		connectTo(m_Diagram, RelType.Owns);
	}

	public Object[] getInFlows()
	{
		In in = getIn("in");
		List inFlows = getFlowGOs(in);
		Object[] ret = new Object[inFlows.size()];
		inFlows.toArray(ret);
		return ret;
	}

	/**
	 * Returns the upstream node only when exactly one flow enters "in"; with zero or several flows
	 * it returns null.
	 */
	public InOutGO getIn()
	{
		In in = getIn("in");
		List inFlows = getFlowGOs(in);
		if (inFlows.size() == 1)
		{
			DataFlowGO flow = (DataFlowGO) inFlows.get(0);
			return (InOutGO) flow.getStartGO();
		}
		return null;
	}

	/**
	 * Each entry must be a flow found in the map built first; its relationship is disconnected and
	 * reconnected in the order of newVal.
	 */
	public void setInFlows(Object[] newVal)
	{
		Map<DataFlowGO, Relationship> map = new HashMap<DataFlowGO, Relationship>();
		In in = getIn("in");
		for (Relationship out : getOutRelationships())
		{
			Object target = out.getDestination();
			if (target instanceof DataFlowGO)
			{
				DataFlowGO dataFlowGO = (DataFlowGO) target;
				// Only flows whose stop port is "in" are recorded.
				if (dataFlowGO.getStopIO() == in)
					map.put(dataFlowGO, out);
			}
		}
		for (int i = 0; i < newVal.length; ++i)
		{
			Relationship out = map.get((DataFlowGO) newVal[i]);
			out.disconnect();
			try
			{
				out.reconnect();
			}
			catch (Exception e)
			{				
			}
		}
	}

	public void buildParameters(ArgumentMap aMap)
	{
		// This needs both a nested diagram and an OutputGO inside it.
		getSubDiagram().getOutput().buildParameters(aMap);
	}

	public void buildInputParameters(ArgumentMap aMap)
	{
		In in = getIn("in");
		List inFlows = getFlowGOs(in);
		for (Iterator iter = inFlows.iterator(); iter.hasNext();)
		{
			DataFlowGO flow = (DataFlowGO) iter.next();
			flow.buildParameters(aMap);
		}
	}

	/**
	 * Uses the same single-flow rule as getIn(), so with zero or several incoming flows the nested
	 * InputGO has no schema.
	 */
	public DataSchema getInputSchema()
	{
		In i = getIn("in");
		List<DataFlowGO> inflows = getFlowGOs(i);
		if (inflows.size() == 1)
		{
			DataFlowGO flow = inflows.get(0);
			InOutGO source = (InOutGO) flow.getStartGO();
			return source.getSchema();
		}
		return null;
	}

	public DataSchema getSchema()
	{
		SubCompositeDiagram diagram = getSubDiagram();
		if (diagram != null)
			return diagram.getOutputSchema();
		return null;
	}
}
