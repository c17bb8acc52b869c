/*
 * Defines the aggregate contract: values are fed in through update, read back with getResult and
 * cleared with reset for reuse.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public interface Function {

  Object clone();

  String getName();

  void update(Object o);

  void update(Object[] os);

  Object getResult();

  void reset();

  String getResultName(String name);

  DataType getResultType(DataType type);
}
