/*
 * A DataStore labelled "Result" and named "[Result]" that wraps one data source; two Results are
 * equal only when they wrap the same data-source instance.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.data2.IDataSource;

//=============================================================================
public class Result extends DataStore
{
    //------------------------------------------------------------------------
    public Result(IDataSource ds)
    {
        super("Result");
        setName("[Result]");
        setDataSource(ds);
    }

    //------------------------------------------------------------------------
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Result == false) return false;
        Result result = (Result) obj;
        // Compared by identity, so two distinct sources with identical content still make unequal
        // Results.
        return getDataSource() == result.getDataSource();
    }
}
