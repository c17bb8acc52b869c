/*
 * Declares a final class with no members, holding no state or behavior.
 */
package com.alvator.util.glyph;

public final class ColumnGlyphWrapper
{
}
