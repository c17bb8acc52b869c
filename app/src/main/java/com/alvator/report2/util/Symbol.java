/*
 * Minimal interface for a named symbol, exposing only its name.
 */
package com.alvator.report2.util;

public
interface Symbol {

    public String
    getName();
}
