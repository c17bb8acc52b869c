/*
 * Calls visitSoftEndGlyph, then EndGlyph's accept only when the visitor returns true.
 */
package com.alvator.util.glyph;

class SoftEndGlyph extends EndGlyph {
    public void accept(GlyphVisitor visitor) {
        if (visitor.visitSoftEndGlyph(this)) {
            super.accept(visitor);
        }
    }
}
