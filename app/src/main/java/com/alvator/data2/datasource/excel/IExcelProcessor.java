/*
 * Reading strategy for an `ExcelDataSource`: infers a schema, or streams records to a listener.
 */
package com.alvator.data2.datasource.excel;

import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

public interface IExcelProcessor {

  DataSchema inferSchema(PushContext context);
  void pushTo(PushContext context, DataListener consumer);
}
