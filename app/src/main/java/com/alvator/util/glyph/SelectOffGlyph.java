/*
 * Calls visitSelectOffGlyph, then Glyph's accept only when the visitor returns true.
 */
package com.alvator.util.glyph;

public class SelectOffGlyph extends Glyph {
	public void accept(GlyphVisitor visitor){
		if(visitor.visitSelectOffGlyph(this))
			super.accept(visitor);
	}
}
