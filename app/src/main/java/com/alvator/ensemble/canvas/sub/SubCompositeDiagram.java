/*
 * SubCompositeDiagram is the nested diagram held by a SubGO. It finds its owner through an
 * incoming Owns relationship, and its InputGO and OutputGO through outgoing ones. Node ids are
 * prefixed with the owner's id, and id lookups go to the owner's diagram, so ids from the nested
 * diagram resolve through the parent.
 */
package com.alvator.ensemble.canvas.sub;

import com.alvator.canvas.corego.Diagram;
import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.composite.CompositeDataSource;
import com.alvator.ensemble.canvas.CompositeDiagram;

import java.util.Iterator;
import java.util.List;

public class SubCompositeDiagram extends CompositeDiagram
{
	public SubCompositeDiagram()
	{
	}

	public SubCompositeDiagram(CompositeDataSource cds, String jID)
	{
		super(cds, jID);
	}

	public DataSchema getInputSchema()
	{
		SubGO subGO = getSubGO();
		if (subGO != null)
			return subGO.getInputSchema();
		return null;
	}

	public DataSchema getOutputSchema()
	{
		OutputGO outputGO = getOutput();
		if (outputGO != null)
			return outputGO.getSchema();
		return null;
	}

	public SubGO getSubGO()
	{
		// The owning SubGO is the source of an incoming Owns relationship; the first one found is
		// used.
		List<Node> nodes = getInRelCol(RelType.Owns).getTargetElements();
		for (Iterator<Node> iter = nodes.iterator(); iter.hasNext();)
		{
			Node n = iter.next();
			if (n instanceof SubGO)
				return (SubGO) n;
		}
		return null;
	}

	/**
	 * This needs an owning SubGO. For example, an owner id of "7" and a local id of "3" give
	 * "7.3".
	 */
	public String getNodeId(Node node)
	{
		SubGO subGO = getSubGO();
		Diagram owningDiagram = subGO.getDiagram();
		String id = owningDiagram.getNodeId(subGO);
		return id + "." + super.getNodeId(node);
	}

	/**
	 * The full id is looked up in the owner's diagram, not in this diagram.
	 */
	public Node getNode(String id)
	{
		Diagram owningDiagram = getSubGO().getDiagram();
		return owningDiagram.getNode(id);
	}

	/**
	 * Returns the first InputGO found; with several, the first in the relation's list.
	 */
	public InputGO getInput()
	{
		List<Node> nodes = getOutRelCol(RelType.Owns).getTargetElements();
		for (Iterator<Node> iter = nodes.iterator(); iter.hasNext();)
		{
			Node n = iter.next();
			if (n instanceof InputGO)
				return (InputGO) n;
		}
		return null;
	}
	/**
	 * Works like getInput: the first OutputGO among the owned nodes is returned, or null if there
	 * is none.
	 */
	public OutputGO getOutput()
	{
		List<Node> nodes = getOutRelCol(RelType.Owns).getTargetElements();
		for (Iterator<Node> iter = nodes.iterator(); iter.hasNext();)
		{
			Node n = iter.next();
			if (n instanceof OutputGO)
				return (OutputGO) n;
		}
		return null;
	}
}
