/*
 * Callback that receives each finished row of raw column values.
 */
package com.alvator.data2.datasource.xml;

public interface IProcessor {
    void processRecord(Object[] raw) throws RuntimeException;
}
