package com.alvator.data2;

//----------------------------------------------------- CLASS DataListenerWrapper --

/**
 * A convenience class that wraps another data listener so that a subclass can 
 * easily intercept and modify a subset of the callbacks.
 *  
 */
public class DataListenerWrapper
        implements DataListener
{
    //#########################################################################
    //  P U B L I C
    //#########################################################################

    public DataListenerWrapper(DataListener dl)
    {
        // Every callback is forwarded unchanged; subclasses override only the ones they change.
        m_Listener = dl;
    }

    @Override
    public void startData(IDataSource ds)
    {
        m_Listener.startData(ds);
    }

    @Override
    public void startGroup(DataGroup group)
    {
        m_Listener.startGroup(group);
    }

    @Override
    public boolean processRecord(DataRecord record)
    {
        return m_Listener.processRecord(record);
    }

    @Override
    public void endGroup(DataGroup group)
    {
        m_Listener.endGroup(group);
    }

    @Override
    public void endData(IDataSource ds)
    {
        m_Listener.endData(ds);
    }

    //#########################################################################
    //  P R O T E C T E D 
    //#########################################################################

    final protected DataListener m_Listener;
}
