/*
 * Stores a debug stage's display name and an optional inspection string as user properties on a
 * processor node, and passes the parent schema through unchanged. The two-argument constructor
 * sets both values before handing the node to DataStoreGO.initNode.
 */
package com.alvator.data2.datasource.processor.debug;

import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.ensemble.canvas.DataStoreGO;

public class DebugNode extends ProcessorNode
{

/*****************************************************************************/
/*** CONSTRUCTION ************************************************************/
/*****************************************************************************/

public DebugNode()
{
}

public DebugNode(String name, String inspect)
{
	setName(name);
	setInspectionString(inspect);
	DataStoreGO.initNode(this);
}


/*****************************************************************************/
/*** ACCESSING ***************************************************************/
/*****************************************************************************/

public String getProcessorType()
{
	return "Debug";
}

@Override
public DataSchema getSchema(DataSchema parentSchema)
{
	// The debug stage never alters columns, so the parent's schema object is returned as is.
	return parentSchema;
}

public String getName()
{
	return getUserProperty("Name");
}

public void setName(String name)
{
	// Kept as user properties rather than fields, so these values live with the node's other
	// properties.
	setUserProperty("Name", name);
}

public String getInspectionString()
{
	return getUserProperty("InspectionString");
}

public void setInspectionString(String inspect)
{
	setUserProperty("InspectionString", inspect);
}

}
