/*
 * Maps element type names to the renderers used for PDF output. The constructor creates one
 * renderer for each of eight types. Each getRenderer call returns that same instance, so one
 * renderer handles every element of its type.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.report2.physical.IPhysicalRendererFactory;
import com.alvator.report2.physical.renderer.IPhysicalRenderer;

import java.util.HashMap;
import java.util.Map;

public class PDFFactory implements IPhysicalRendererFactory {
    
    private Map<String,IPhysicalRenderer> m_Map = new HashMap<String, IPhysicalRenderer>();
    
    public PDFFactory() {
        
        m_Map.put("rect", new RectRenderer());
        m_Map.put("text", new TextRenderer2());
        m_Map.put("image", new ImageRenderer());        
        m_Map.put("line", new LineRenderer());
        m_Map.put("svg", new SVGRenderer());
        m_Map.put("rtf", new RTFRenderer());
        m_Map.put("glint", new GlintRenderer());
        m_Map.put("grid", new GridRenderer()); 
        
    }
    
    public MimeType getMimeType() {
        return MimeTypes.PDF();
    }    
    
    /**
     * Keys are matched exactly and case-sensitively, and an unregistered name returns null.
     */
    public IPhysicalRenderer getRenderer(String name) {
        return m_Map.get(name);
    }

}
