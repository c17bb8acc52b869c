/*
 * SAX handler that fills a RectHolder from the left, top, width and height attributes of its
 * element. setRectHolder points both this handler and the BasicRawElementHolderSAX base at the
 * same object, so it has to be called before parsing starts. doStart reads the attributes once,
 * for the element whose name equals m_Tag, and passes every other start event to the superclass.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class RectHolderSAX
    extends BasicRawElementHolderSAX
{
    
    /**
     *  The object being worked on.
     */
    protected RectHolder m_RectHolder;
    private String m_Tag;
   
   protected void setRectHolder(RectHolder rectHolder)
   {
      // Both references are set together so that the attributes from both levels go into one
      // object.
      m_RectHolder = rectHolder;
      setBasicRawElementHolder(rectHolder);
   }
    
    public Object getObject()
    {
        return m_RectHolder;
    }   
    
   protected void doStart(String qName, Attributes attributes)
   {
      // m_AttributesInitialized comes from the superclass, and it keeps a nested element with the
      // same name from being read as this one's attributes.
      if (!m_AttributesInitialized && qName.equals(m_Tag)) {
         initAttributes(attributes);
      }
      else {
         super.doStart(qName, attributes);
      }
   }
   
    protected void initAttributes(Attributes attributes)
    {   
        String attributeValue;
        
        // A missing attribute leaves the current value as it is, which is 0 from the constructor.
        attributeValue =  attributes.getValue("left");
        if (attributeValue != null) {
           // Integer.valueOf throws NumberFormatException on non-numeric text. The setter clamps
           // negative numbers, so "-5" becomes 0.
           m_RectHolder.setLeft(Integer.valueOf(attributeValue));
        }
        
        attributeValue =  attributes.getValue("top");
        if (attributeValue != null) {
           m_RectHolder.setTop(Integer.valueOf(attributeValue));
        }
        
        attributeValue =  attributes.getValue("width");
        if (attributeValue != null) {
           m_RectHolder.setWidth(Integer.valueOf(attributeValue));
        }
        
        attributeValue =  attributes.getValue("height");
        if (attributeValue != null) {
           m_RectHolder.setHeight(Integer.valueOf(attributeValue));
        }
        
        super.initAttributes(attributes);
    }
    
    protected void doEnd(String qName)
    {
    	super.doEnd(qName);
	}
}
