/*
 * Calls visitSelectOnGlyph, then Glyph's accept only when the visitor returns true.
 */
package com.alvator.util.glyph;

public class SelectOnGlyph extends Glyph {
	public void accept(GlyphVisitor visitor){
		if(visitor.visitSelectOnGlyph(this))
			super.accept(visitor);
	}
}
