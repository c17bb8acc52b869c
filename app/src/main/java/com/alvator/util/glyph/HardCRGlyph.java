/*
 * Newline break; it inherits accept, so visitors reach it through visitCRGlyph.
 */
package com.alvator.util.glyph;

public class HardCRGlyph extends CRGlyph
{
}
