package com.alvator.map.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 * SAX Parser.
 */
public class LayerSAX extends BasicSAXDelegate {
//========================== instance data
    // model
    protected Layer        m_Layer;

    // tag names
    private String          m_Tag;

//========================== constructors/finalizers
    public LayerSAX() {
        this("layer");
    }
    
    public LayerSAX( String tagName) {
        m_Tag = tagName;
        setLayer(new Layer());
    }
    
//========================== methods
    public String getTag() {
        return m_Tag;
    }
    
    protected void setLayer(Layer layer) {
        m_Layer = layer;
    }
    
    public Object getObject() {
        return m_Layer;
    }
    
    /** 
     * Start processing the element.
     * Element tag has already been parsed.
     * Delegate to child delegate if required, but if we handle the tag ourself, make sure to initialize our attributes first.
     * 
     *@param tagName  'local' name, or the name after prefix, if namespaces are enabled
     *@param attrs    Attributes
     */
    protected void doStart( String tagName, Attributes attrs) {
        // Only the first element with our own tag sets attributes; the map source tags below each
        // start a child delegate that reads that element.
        if (!m_AttributesInitialized && tagName.equals(m_Tag))
            initAttributes(attrs);
        else if( tagName.equals("shapefile")) {
            m_Delegate = new ShapefileSAX("shapefile");
        } else if( tagName.equals("ds-mapsource")) {
            m_Delegate = new DSMapSourceSAX("ds-mapsource");
        } else if( tagName.equals("basic-mapsource")) {
            m_Delegate = new BasicMapSourceSAX("basic-mapsource");
        } else
            super.doStart(tagName, attrs);
    }
    
    /** 
     * Initialize any holder attributes from the passed in Attributes.
     * Pay attention to multi-properties.
     * 
     *@param attrs    Attributes
     */
    protected void initAttributes( Attributes attrs) {
        // Name and the two colours are set even when absent, so a missing colour replaces its
        // default with null.
        m_Layer.setName(attrs.getValue("name"));

        String str = attrs.getValue("enabled");
        if (str != null) {
            // Only the exact string "Yes" means true.
            m_Layer.setEnabled("Yes".equals(str));
        }
        
        str = attrs.getValue("cache");
        if (str != null) {
            m_Layer.setCache("Yes".equals(str));
        }
        m_Layer.setLineColor(attrs.getValue("line-color"));
        m_Layer.setFillColor(attrs.getValue("fill-color"));
        super.initAttributes(attrs);
    }
    
    /** 
     * End processing the element.
     * Element end tag has already been parsed.
     * A finished map source child is attached to the layer.
     * 
     *@param tagName  'local' name, or the name after prefix, if namespaces are enabled
     */
    protected void doEnd( String tagName) {
        if(tagName.equals("shapefile")) {
            // The finished child delegate's object is cast to MapSource and replaces any earlier
            // one, so the last map source element wins.
            m_Layer.setMapSource((MapSource)m_Delegate.getObject());
        } else if(tagName.equals("ds-mapsource")) {
            m_Layer.setMapSource((MapSource)m_Delegate.getObject());
        } else if(tagName.equals("basic-mapsource")) {
            m_Layer.setMapSource((MapSource)m_Delegate.getObject());
        } else
            super.doEnd(tagName);
    }

}  // LayerSAX
