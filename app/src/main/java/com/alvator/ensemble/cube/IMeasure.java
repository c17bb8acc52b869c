/*
 * Declares a measure as three readable and writable strings: name, function and pattern.
 */
package com.alvator.ensemble.cube;

public interface IMeasure {
    String getName();
    String getFunction();
    String getPattern();

    void setName(String name);
    void setFunction(String function);
    void setPattern(String pattern);
}
