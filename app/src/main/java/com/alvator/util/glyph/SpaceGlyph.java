/*
 * A glyph whose width and height are read and set through the inherited m_Dimension. Its visit
 * reaches Glyph's accept only when visitSpaceGlyph returns true.
 */
package com.alvator.util.glyph;

/**
 * glyph representing a space.
 */
public class SpaceGlyph extends Glyph {
	
	public void accept(GlyphVisitor visitor){
		if(visitor.visitSpaceGlyph(this))
			super.accept(visitor);
	}
	
    public int getWidth() {
        return m_Dimension.width;
    }
    
    public int getHeight() {
        return m_Dimension.height;
    }

    protected void setWidth(int p_Width){
        m_Dimension.width = p_Width;
    }
    
    protected void setHeight(int p_Height){
        m_Dimension.height = p_Height;
    }

}
