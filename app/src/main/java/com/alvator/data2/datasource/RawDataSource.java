package com.alvator.data2.datasource;

import com.alvator.data2.IDataSource;

/**
 * A data source that is used as loaded: loading it from a file makes no copy.
 */
public interface RawDataSource extends IDataSource
{
}
