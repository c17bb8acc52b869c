/*
 * A Function that receives the full set of values through setRange before it is updated.
 */
package com.alvator.data2.function;

public interface RangedFunction extends Function {

    void setRange(Object[] values);
}
