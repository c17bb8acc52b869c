package com.alvator.data2;

/**
 * The lookup interface for data sources. Allows the caller to retrieve the datasource associated
 * with a datasource name.
 *
 */
public interface DSLookup
{

    /**
     * Retrieve the data source associated with the name.
     *
     * @param name the data source name
     * @return the data source or <code>null</code> if the data source does not exist.
     * @throws DataException
     */
    public IDataSource getDataSource(String name) throws DataException;
}
