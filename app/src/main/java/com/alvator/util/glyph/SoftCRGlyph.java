package com.alvator.util.glyph;

/**
 * This is a soft carriage return glyph.  It is used to distinguish soft CR glyphs
 *   from regular CR glyphs by type.
 */
public class SoftCRGlyph extends CRGlyph {
}
