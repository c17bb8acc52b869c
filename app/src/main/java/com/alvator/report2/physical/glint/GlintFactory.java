/*
 * Maps each element type name to one shared renderer instance and reports Glint as its output
 * type. The same renderer object serves every element of its type, so a renderer that keeps fields
 * shares them across calls.
 */
package com.alvator.report2.physical.glint;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.report2.physical.IPhysicalRendererFactory;
import com.alvator.report2.physical.renderer.IPhysicalRenderer;

import java.util.HashMap;
import java.util.Map;

public class GlintFactory implements IPhysicalRendererFactory {
    public GlintFactory() {
        Map map = m_Map;

        map.put("rect", new RectRenderer());
        map.put("text", new TextRenderer());
        map.put("image", new ImageRenderer());
        map.put("line", new LineRenderer());
        map.put("svg", new SVGRenderer());
        map.put("rtf", new RTFRenderer());
        map.put("glint", new GlintRenderer());
        map.put("reference", new ReferenceRenderer());
        map.put("grid", new GridRenderer());
    }

    public MimeType getMimeType() {
        return MimeTypes.GLINT();
    }

    public IPhysicalRenderer getRenderer(String part) {
        // An unknown part name returns null.
        return m_Map.get(part);
    }

    private Map<String,IPhysicalRenderer> m_Map = new HashMap<String,IPhysicalRenderer>();
};
