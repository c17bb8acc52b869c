/*
 * Inserts a logging tap into a data-source processing chain. Each pushTo draws a fresh serial id
 * and wraps the downstream listener in an inner listener that logs every start, group, record and
 * end event, prefixed with the node's name and that id, before forwarding it unchanged with this
 * processor reported as the source. Configuration lives in a DebugNode, written to and read from a
 * child "debug" element holding "name" and "inspect" attributes.
 */
package com.alvator.data2.datasource.processor.debug;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IAdaptable;
import com.alvator.arch.StringUtil;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.processor.BasicProcessor;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.jdom.Element;

import java.io.IOException;

public class DebugProcessor extends BasicProcessor
{

/*****************************************************************************/
/*** DATASOURCE METHODS ******************************************************/
/*****************************************************************************/

public String getName()
{
	return "Debug";
}

public String getDescription()
{
	return null;
}

public String getType()
{
	return "Debug";
}

public void pushTo(PushContext pushContext, DataListener dl)
{
	// Wraps the dl with a DataListener2 that logs each event before
	// passing it on, handing itself off as the source.
	m_Parent.pushTo(pushContext, new DL2(pushContext, dl, getSerialId()));
}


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
	// The "type" attribute must be "Debug"; a missing attribute gives null and also fails, raising
	// IOException.
	String type = elem.getAttributeValue("type");
	if (!getType().equals(type))
		throw new IOException("Type " + getType() + " expected. Got " + type);

	// The settings come from the child "debug" element, the one saveTo writes.
	elem = elem.getChild("debug", Data2Constants.NS_DATASOURCE);
	String name = elem.getAttributeValue("name");
	String inspect = elem.getAttributeValue("inspect");
	m_Node = new DebugNode(name, inspect);
}

@Override
public void saveTo(Element elem)
{
	elem.setAttribute("type", getType());

	Element dbg = new Element("debug", Data2Constants.NS_DATASOURCE);
	// Without a node an empty "debug" element is still written, so the saved form keeps the same
	// shape.
	if (m_Node != null) {
		dbg.setAttribute("name", m_Node.getName());
		dbg.setAttribute("inspect", m_Node.getInspectionString());
	}
	elem.addContent(dbg);
}


/*****************************************************************************/
/*** ACCESSING ***************************************************************/
/*****************************************************************************/

public void setProcessorNode(ProcessorNode node)
{
	// Any node other than a DebugNode fails this cast with ClassCastException.
	m_Node = (DebugNode)node;
}

public ProcessorNode getProcessorNode()
{
	return m_Node;
}

public DebugNode getDebugNode()
{
	return m_Node;
}

public synchronized int getSerialId()
{
	// The class lock guards the static counter shared by all instances, so ids are unique across
	// processors; the first call returns 1.
	synchronized (DebugProcessor.class) {
		return ++m_SerialId;
	}
}


/*****************************************************************************/
/*** INNER CLASSES ***********************************************************/
/*****************************************************************************/

private class DL2 implements DataListener2
{
private PushContext m_Context;
private DataListener m_DataListener;

/**
 * Counts records for this push only; each push builds a new listener, so the count starts at zero
 * each time.
 */
private int m_RecordCount;
/**
 * Serial id fixed for this listener's lifetime and shown in every log line.
 */
private final int m_InstanceId;

public DL2(PushContext pushContext, DataListener dl, int instanceId)
{
	m_Context = pushContext;
	m_DataListener = dl;
	m_InstanceId = instanceId;
}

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
	m_Log.info(info("startData"));
	// The inspection string is expanded through the push context and logged only when non-empty,
	// before the downstream startData call.
	String inspect = getDebugNode().getInspectionString();
	if (StringUtil.notEmpty(inspect))
		m_Log.info(info("inspect: " + m_Context.substitute(inspect)));
	m_DataListener.startData(DebugProcessor.this);
}

public void startGroup(DataGroup gr)
{
	m_Log.info(info("startGroup"));
	m_DataListener.startGroup(gr);
}

public boolean processRecord(DataRecord row)
{
	// Incremented before logging, so the first record logs as processRecord(1).
	++m_RecordCount;
	m_Log.info(info("processRecord(" + m_RecordCount + ")"));
	// The downstream result is returned as is, so a request to stop still passes upstream.
	return m_DataListener.processRecord(row);
}

public void endGroup(DataGroup gr)
{
	m_Log.info(info("endGroup"));
	m_DataListener.endGroup(gr);
}

public void endData(IDataSource ds)
{
	// Reports the final count, e.g. "endData - total records: 250" after 250 records.
	m_Log.info(info("endData - total records: " + m_RecordCount));
	m_DataListener.endData(DebugProcessor.this);
}

private String info(String msg)
{
	// Builds the "name:id - " prefix around msg, reading the node's name fresh on each call.
	return getDebugNode().getName() + ":" + m_InstanceId + " - " + msg;
}
}


/*****************************************************************************/
/*** DATA ********************************************************************/
/*****************************************************************************/

private DebugNode m_Node;

private static int m_SerialId;

static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DebugProcessor.class);
}
