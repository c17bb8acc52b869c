/*
 * Holds the string constant that names the transparent background style.
 */
package com.alvator.report2.raw.constants;

/**
 * Background style attribute
 */
public interface BackgroundStyle
{
    public static final String TRANSPARENT = "Transparent";
}
