/*
 * Writes a plain-text trace of visited glyphs to Test.txt, one line naming each glyph's type. Each
 * glyph's accept calls its matching visit method here, which writes its line and returns true, so
 * the glyph goes on to its superclass accept. The one writer is opened when the visitor is built
 * and closed in visitEndGlyph, so the end glyph should be the last one visited.
 */
package com.alvator.util.glyph;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class PrintReportVisitor implements GlyphVisitor {
    /**
     * This field is opened during construction, which is why the constructor declares IOException;
     * an existing Test.txt is overwritten.
     */
    PrintWriter m_PrintWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream("Test.txt"),"UTF-8")); 
    
    public PrintReportVisitor() throws IOException{
    }
    
    public boolean visitCharGlyph(CharGlyph glyph) {
        m_PrintWriter.println("CharGlyph " + glyph.getChar());
        return true;
    }

    public boolean visitSpaceGlyph(SpaceGlyph glyph) {
        m_PrintWriter.println("SpaceGlyph ");
        return true;
    }

    public boolean visitColorGlyph(ColorGlyph glyph) {
        m_PrintWriter.println("ColorGlyph ");
        return true;
    }

    public boolean visitCRGlyph(CRGlyph glyph) {
        // SoftCRGlyph extends CRGlyph and adds no accept of its own, so soft returns arrive here
        // and are told apart by their type.
        if(glyph instanceof SoftCRGlyph)
            m_PrintWriter.println("SoftCRGlyph ");
        else
            m_PrintWriter.println("CRGlyph ");
        
        return true;
    }

    public boolean visitHardCRGlyph(HardCRGlyph glyph) {
        m_PrintWriter.println("HardCRGlyph ");
        return true;
    }

    public boolean visitFontGlyph(FontGlyph glyph) {
        m_PrintWriter.println("FontGlyph ");
        return true;
    }

    public boolean visitSelectOnGlyph(SelectOnGlyph glyph) {
        return true;
    }

    public boolean visitSelectOffGlyph(SelectOffGlyph glyph) {
        m_PrintWriter.println("SelectOffGlyph ");
        return true;
    }

    public boolean visitEndGlyph(EndGlyph glyph) {
        m_PrintWriter.println("EndGlyph ");
        m_PrintWriter.flush();
        // Flushing before closing writes out any buffered lines; after this the writer takes no
        // more output.
        m_PrintWriter.close();
        
        return true;
    }
	
	public boolean visitPageBreakGlyph(PageBreakGlyph glyph) {
        m_PrintWriter.println("PageBreakGlyph ");
        return true;

	}
    public boolean visitColumnBreakGlyph(ColumnBreakGlyph glyph) {
        m_PrintWriter.println("ColumnBreakGlyph ");
        return true;
    }
    
    public boolean visitSoftEndGlyph(SoftEndGlyph glyph) {
        m_PrintWriter.println("SoftEndGlyph ");
        return true;
    }
}
