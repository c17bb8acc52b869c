/*
 * Reads and writes a SubFlowDataSource as a ds:datasource element with a subflow child. That
 * child's parent and output attributes name two other sources. Loading resolves both names through
 * the DataSourceManager right away. Saving reads both names straight from the sub-flow, so both
 * must be set. The schema and the diagram are neither read nor written here.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

//=============================================================================
public class SubFlowDefinition extends DataSourceDefinition
{
	/**
	 * Shared element and attribute names; the output attribute name is the same string as the
	 * element name used in OutputDefinition.
	 */
	public static final String SUBFLOW = "subflow";
	public static final String OUTPUT = "output";

	//-------------------------------------------------------------------------
	// IDataSourceDefinition methods
	//-------------------------------------------------------------------------
	@Override
	public IDataSource getDataSource(DataSourceManager mgr, Element e)
			throws DataException
	{
		if (!"datasource".equals(e.getName()) || e.getNamespace() != NS_DATASOURCE) {
			throw new IllegalArgumentException("Element " + e.getName() + " is not a ds:datasource");
		}

		String name = e.getAttributeValue("name");
		Element subflowElem = e.getChild(SUBFLOW, NS_DATASOURCE);
		if (subflowElem == null) {
			throw new DataException("Can't load subflow element");
		}

		SubFlowDataSource subflow = new SubFlowDataSource();
		subflow.setName(name);
		
		String parentName = subflowElem.getAttributeValue("parent");
		String outputName = subflowElem.getAttributeValue(OUTPUT);

		// Both references are resolved during load, so the named sources must already be reachable
		// through the manager at that point.
		subflow.setParent(mgr.getDataSource(mgr, parentName));
		subflow.setOutput(mgr.getDataSource(mgr, outputName));
		
		return subflow;
	}

	//-------------------------------------------------------------------------
	@Override
	public Element setDataSource(IDataSource ds)
			throws DataException
	{
		if (!(ds instanceof SubFlowDataSource)) {
			throw new IllegalArgumentException("Not a SubFlowDataSource");
		}

		SubFlowDataSource subflow = (SubFlowDataSource) ds;
		Element elem = defineDataSource(subflow);
		Element subflowElem = new Element("subflow", NS_DATASOURCE);
		// getParent() and getOutput() are dereferenced directly, so saving a sub-flow that lacks
		// either one throws.
		subflowElem.setAttribute("parent", subflow.getParent().getName());
		subflowElem.setAttribute(OUTPUT, subflow.getOutput().getName());

		elem.addContent(subflowElem);

		return elem;
	}
}
