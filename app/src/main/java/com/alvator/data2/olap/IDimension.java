/*
 * A dimension as a type label, a name, and levels addressed by index from 0 to getLevelCount() -
 * 1.
 */
package com.alvator.data2.olap;

public interface IDimension
{
    String getType();

    String getName();
    
    int getLevelCount();

    Level getLevel(int idx);
}
