/*
 * Builds a Legend from SAX events. The constructor creates an empty Legend. The first start tag
 * named m_Tag fills in its attributes. Nested font and format elements go to FontSAX and FormatSAX
 * delegates, whose results are attached to the legend when those elements end. getObject returns
 * the legend being built.
 */
package com.alvator.map.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public
class LegendSAX extends BasicSAXDelegate
{
    
    public
    LegendSAX()
    {
        this("legend");
    }

    public
    LegendSAX(String tag)
    {
	m_Tag = tag;
        setLegend(new Legend());
    }

    public String
    getTag()
    {
        return m_Tag;
    }

    protected void
    setLegend(Legend newLegend)
    {
        m_Legend = newLegend;
    }

    public Object
    getObject()
    {
        return m_Legend;
    }

    protected void
    doStart(String localName, Attributes atts)
    {
        // Attributes are read only while m_AttributesInitialized is false. A later element with
        // the same tag name falls through to the font and format checks and then to the base
        // class.
        if(! m_AttributesInitialized && localName.equals(m_Tag))
            initAttributes(atts);
        
        else if (localName.equals("font")) {
            // This delegate is read back in doEnd when the font element closes.
            m_Delegate = new FontSAX("font");
        } else if (localName.equals("format")) {
            m_Delegate = new FormatSAX("format");
        } else
            super.doStart(localName, atts);
    }

    protected void
    initAttributes(Attributes atts)
    {

        // A missing attribute gives null here and replaces the default. For example, with no
        // location attribute the legend stores null, and that attribute is left out when the
        // legend is written again.
        m_Legend.setLocation(atts.getValue("location"));

        m_Legend.setType(atts.getValue("type"));

        m_Legend.setSort(atts.getValue("sort"));

        m_Legend.setBorderColor(atts.getValue("border-color"));

        m_Legend.setBackgroundColor(atts.getValue("background-color"));

        String _continuous_range_ = atts.getValue("continuous-range");

        // The flag changes only when the attribute is present. Any value other than the exact text
        // "Yes" gives false, so "yes" gives false.
        if(_continuous_range_ != null) {
            m_Legend.setContinuousRange("Yes".equals(_continuous_range_));
        }
        
        super.initAttributes(atts);
    }

    protected void
    doEnd(String localName)
    {

        // The cast relies on m_Delegate still being the FontSAX or FormatSAX that doStart created
        // for this element.
        if (localName.equals("font")) {
            m_Legend.setFont((Font)m_Delegate.getObject());
        } else if (localName.equals("format")) {
            m_Legend.setFormat((Format)m_Delegate.getObject());
        } else
            super.doEnd(localName);
    }

    private String m_Tag;





    protected Legend m_Legend;



} // LegendSAX
