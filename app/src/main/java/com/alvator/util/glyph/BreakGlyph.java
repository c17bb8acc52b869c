/*
 * Groups column and page break glyphs under one type deriving from SoftCRGlyph.
 */
package com.alvator.util.glyph;

abstract class BreakGlyph extends SoftCRGlyph
{
}
