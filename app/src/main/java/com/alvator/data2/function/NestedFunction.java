package com.alvator.data2.function;

/**
 * A marker that adds nothing to RangedFunction; it tags the nested percent variants.
 */
public interface NestedFunction extends RangedFunction {
}
