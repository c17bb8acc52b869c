/*
 * Checks a string; isValid reports whether the implementation accepts it.
 */
package com.alvator.awt;

public interface StringValidator
{
    public boolean isValid(String str );
}
