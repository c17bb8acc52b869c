package com.alvator.data2;

//--------------------------------------------------------------------- INTERFACE Data --

public interface Data
{

    //#########################################################################
    //  P U B L I C
    //#########################################################################

    public abstract String getDataSourceName();

    /**
     * Return the data value for the field specified by the name. If the field
     * contains a container, the container will be returned.
     */
    public abstract Object getObject(String name);

    /**
     * Return the data value for the field specified by the name. If the field
     * contains a container, the container will be returned.  The object contained
     * within any container will be converted to a string.
     */
    public abstract String getString(String name);

    /**
     * Return the DataRecord for this data. If there is no DataRecord, then
     * this should return null. 
     */
    public abstract DataRecord getDataRecord();

    /**
     * Return the DataTable this data is part of. If there is no DataTable,
     * then this should return null. 
     */
    public abstract DataTable getDataTable();
    
    /**
     * Return the Group of this data. If there is no Group, then
     * this should return null. 
     */
    public abstract GroupNode getGroup();
    
    /**
     * The position of this data's record and the total count, for rows that do not come from a
     * record set.
     */
    public abstract int getRecordIndex();
    
    public abstract int getRecordCount();
}
