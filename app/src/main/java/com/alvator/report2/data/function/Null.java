/*
 * Function that needs no holder or table: all four methods return null, and Function.NULL is its
 * shared instance.
 */
package com.alvator.report2.data.function;

public class Null extends Function {
    @Override
    public Object getValueOverAll() {
        return null;
    }
    
    @Override
    public Object getValueOverGroup() {
        return null;
    }
    
    @Override
    public Object getRunningValueOverAll() {
        return null;
    }
    
    @Override
    public Object getRunningValueOverGroup() {
        return null;
    }
}
