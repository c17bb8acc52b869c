/*
 * InputGO is the entry point inside a sub-diagram and has a single output port named "input". It
 * has no schema or parameters of its own and asks the SubGO that owns its diagram for them.
 * Because of that, getDiagram must return a SubCompositeDiagram.
 */
package com.alvator.ensemble.canvas.sub;

import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.Relationship;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.InitialText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InputGO extends InOutGO
{
	public InputGO()
	{
		Out o = new Out("input", 0.5);
		o.setWidthToMatchLabel("secondary");
		m_Outs.add(o);
		m_Text = InitialText.InputGO();
	}
	
	/**
	 * It adds nothing to the delete set.
	 */
	public void buildDeleteSet(Set<Node> deleteSet)
	{
	}
	
	public DataSchema getSchema()
	{
		return ((SubCompositeDiagram) getDiagram()).getInputSchema();
	}

	/**
	 * Parameters come from the flows entering the owning SubGO on the parent diagram.
	 */
	public void buildParameters(ArgumentMap aMap)
	{
		((SubCompositeDiagram) getDiagram()).getSubGO()
			.buildInputParameters(aMap);
	}

	public DataFlowGO[] getOutFlows()
	{
		Out o = getOut("input");
		List outFlows = getFlowGOs(o);
		DataFlowGO[] ret = new DataFlowGO[outFlows.size()];
		outFlows.toArray(ret);
		return ret;
	}

	/**
	 * The order of newVal is applied by disconnecting and reconnecting each flow's relationship in
	 * that order. Each entry must be a flow that starts at this node's "input" port, found in the
	 * map built first.
	 */
	public void setOutFlows(DataFlowGO[] newVal)
	{
		Map<DataFlowGO, Relationship> map = new HashMap<DataFlowGO, Relationship>();
		Out o = getOut("input");
		for (Relationship out : getOutRelationships())
		{
			Object target = out.getDestination();
			if (target instanceof DataFlowGO)
			{
				DataFlowGO dataFlowGO = (DataFlowGO) target;
				// Only flows that start at the "input" port are recorded; any other outgoing
				// relationship is ignored.
				if (dataFlowGO.getStartIO() == o)
					map.put(dataFlowGO, out);
			}
		}
		for (int i = 0; i < newVal.length; ++i)
		{
			Relationship out = map.get(newVal[i]);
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
}
