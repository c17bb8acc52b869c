/*
 * Runs as a pass-through stage in a data-source processing chain whose only effect is to change
 * column attributes in the schema. Records flow from the parent source through an inner listener
 * that forwards every event unchanged, except that startData and endData report this processor as
 * the source. Schema work and persistence are delegated to an AttributesNode, which must be set
 * with setProcessorNode or created by loadFrom before getSchema or saveTo is called.
 */
package com.alvator.data2.datasource.processor.attributes;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IAdaptable;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.processor.BasicProcessor;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.jdom.Element;

import java.io.IOException;

public class AttributesProcessor extends BasicProcessor
{

/*****************************************************************************/
/*** DATASOURCE METHODS ******************************************************/
/*****************************************************************************/

public String getName()
{
	return "Attributes";
}

public String getDescription()
{
	return null;
}

public String getType()
{
	return "Attributes";
}

public void pushTo(PushContext pushContext, DataListener dl)
{
	// The processor adds the attributes to the schema, and that
	// is the only change it makes.  Nevertheless to satisfy the
	// DataSource contract in a reasonably traceable manner it
	// wraps the dl with a DataListener2 that proxies the call and
	// hands itself off as the source.
	m_Parent.pushTo(pushContext, new DL2(pushContext, dl));
}


/**
 * Returns this processor for IAdaptable and IDataSource and null for any other class.
 */
public <T> T getAdapter(Class<T> clazz)
{
	if (clazz == IAdaptable.class) {
		return clazz.cast(this);
	}
	if (clazz == IDataSource.class) {
		return clazz.cast(this);
	}

	return null;
}


/*****************************************************************************/
/*** SAVE/RESTORE ************************************************************/
/*****************************************************************************/

@Override
public void loadFrom(Element elem) throws IOException
{
	// The "type" attribute must be "Attributes"; a missing attribute gives null and also fails the
	// check, raising IOException before any node is created.
	String type = elem.getAttributeValue("type");
	if (!getType().equals(type))
		throw new IOException("Type " + getType() + " expected. Got " + type);

	// The node reads its attribute children straight from the same element that carries "type",
	// matching what saveTo writes.
	m_Node = new AttributesNode(elem);
}

@Override
public void saveTo(Element elem)
{
	elem.setAttribute("type", getType());
	// Adds the node's attribute children beside the "type" attribute, so loadFrom can read both
	// back from one element.
	m_Node.saveTo(elem);
}


/*****************************************************************************/
/*** ACCESSING ***************************************************************/
/*****************************************************************************/

public void setProcessorNode(ProcessorNode node)
{
	// Any node other than an AttributesNode fails this cast with ClassCastException.
	m_Node = (AttributesNode)node;
}

public ProcessorNode getProcessorNode()
{
	return m_Node;
}

public AttributesNode getAttributesNode()
{
	return m_Node;
}

// Applies the node's stored attributes to the parent's schema.
public DataSchema getSchema()
{
	return m_Node.getSchema(super.getSchema());
}


/*****************************************************************************/
/*** INNER CLASSES ***********************************************************/
/*****************************************************************************/

private class DL2 implements DataListener2
{
/**
 * Downstream listener that receives every forwarded event.
 */
private DataListener m_DataListener;

public DL2(PushContext pushContext, DataListener dl)
{
	m_DataListener = dl;
}

/**
 * Answers IDataSource with the owner returned by getOwner rather than with this listener.
 */
public <T> T getAdapter(Class<T> clazz)
{
	if (clazz == IAdaptable.class) {
		return clazz.cast(this);
	}
	if (clazz == IDataSource.class) {
		return clazz.cast(getOwner());
	}

	return null;
}

public void startData(IDataSource ds)
{
	// Replaces the incoming source with this processor, so downstream listeners see the processor,
	// not its parent, as the origin of the data.
	m_DataListener.startData(AttributesProcessor.this);
}

public void startGroup(DataGroup gr)
{
	m_DataListener.startGroup(gr);
}

public boolean processRecord(DataRecord row)
{
	// The downstream result passes back unchanged, so a false return from the listener reaches the
	// parent as it would without this stage.
	return m_DataListener.processRecord(row);
}

public void endGroup(DataGroup gr)
{
	m_DataListener.endGroup(gr);
}

public void endData(IDataSource ds)
{
	// As in startData, this processor is reported as the source.
	m_DataListener.endData(AttributesProcessor.this);
}
}


/*****************************************************************************/
/*** DATA ********************************************************************/
/*****************************************************************************/

private AttributesNode m_Node;

static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(AttributesProcessor.class);

}
