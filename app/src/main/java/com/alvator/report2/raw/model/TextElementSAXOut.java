/*
 * Serializes a TextElement as one SAX element. output first builds the attribute list from the
 * locally set text properties plus the inherited ones, because the attributes travel with the
 * start tag. It then opens the element, writes the single child and then the child list through
 * the superclass, and closes it. The two output overloads differ only in where the element name
 * comes from.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TextElementSAXOut extends RawElementSAXOut
{
    public String getTagName()
    {
        return "text-element";
    }
    
    public void output(ISAXOut sax, IBean bean)
    {
        // The cast requires a TextElement; any other bean fails here with ClassCastException
        // before anything is written.
        TextElement obj = (TextElement)bean;        
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(obj,atts);
        // The name comes from the bean's own getTagName, not from this class's getTagName.
        sax.startElement(bean.getTagName(),atts);
        // The single child goes before the child list, and both sit between start and end so they
        // nest inside the element.
        outputChild(sax,obj);
        outputChildren(sax,obj);
        sax.endElement(bean.getTagName());
    }
    
    /**
     * Same sequence as the other overload, but under a caller-chosen name; start and end use that
     * same name, so the element stays balanced.
     */
    public void output(ISAXOut sax, IBean bean, String elementNameAs)
    {
        TextElement obj = (TextElement)bean;        
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(obj,atts);
        sax.startElement(elementNameAs,atts);
        outputChild(sax,obj);
        outputChildren(sax,obj);
        sax.endElement(elementNameAs);
    }
    
    /**
     *  Adds the locally set text properties as attributes, then the inherited ones.
     */
    public void buildAttributes(TextElement obj, AttributesImpl atts)
    {
        // The n-th text property sits in slot getIndexOffset() + n - 1. With an offset of 10,
        // text-align reads slot 10 and keep-together (n = 14) reads slot 23. A null value means
        // the property is not set locally, and no attribute is written for it.
        String hAlign = (String) obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 1) - 1);
        if ( hAlign != null )
        {
           String qName1 = "text-align";
           atts.addAttribute("",qName1, qName1, "CDATA", hAlign);
        }
        String fontName = (String) obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 2) - 1);
        if ( fontName != null )
        {
           String qName1 = "font-name";
           atts.addAttribute("",qName1, qName1, "CDATA", fontName);
        }
        // Each cast fixes the type stored in its slot, so a value of another type raises
        // ClassCastException; numbers are written with toString, so a size of 12 becomes "12".
        Integer fontSize = (Integer) obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 3) - 1);
        if ( fontSize != null )
        {
           String qName1 = "font-size";
           atts.addAttribute("",qName1, qName1, "CDATA", fontSize.toString());
        }
        Boolean bold = (Boolean)(obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 4) - 1));
        if ( bold != null )
        {
           String qName1 = "font-bold";
           // Boolean flags are written as "Yes" or "No" rather than true or false.
           atts.addAttribute("",qName1, qName1, "CDATA", bold.booleanValue()?"Yes":"No");
        }
        Boolean italic = (Boolean)obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 5) - 1);
        if ( italic != null )
        {
           String qName1 = "font-italic";
           atts.addAttribute("",qName1, qName1, "CDATA", italic.booleanValue()?"Yes":"No");
        }
        Boolean underline = (Boolean)obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 6) - 1);
        if ( underline != null )
        {
           String qName1 = "font-underline";
           atts.addAttribute("",qName1, qName1, "CDATA", underline.booleanValue()?"Yes":"No");
        }
        Boolean strike = (Boolean)obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 7) - 1);
        if ( strike != null )
        {
           String qName1 = "font-strikethrough";
           atts.addAttribute("",qName1, qName1, "CDATA", strike.booleanValue()?"Yes":"No");
        }
        
        
        Integer indent = (Integer) obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 8) - 1);
        if ( indent != null )
        {
           String qName1 = "text-indent";
           atts.addAttribute("",qName1, qName1, "CDATA", indent.toString());
        }
        
        String fontColor = (String) obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 9) - 1);
        if ( fontColor != null )
        {
           String qName1 = "font-color";
           atts.addAttribute("",qName1, qName1, "CDATA", fontColor);
        }
        
        
        String vAlign = (String) obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 10) - 1);
        if ( vAlign != null )
        {
           String qName1 = "vertical-align";
           atts.addAttribute("",qName1, qName1, "CDATA", vAlign);
        }
        
        
        String url = (String) obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 11) - 1);
        if ( url != null )
        {
           String qName1 = "url";
           atts.addAttribute("",qName1, qName1, "CDATA", url);
        }
        
        String urlD = (String) obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 12) - 1);
        if ( urlD != null )
        {
           String qName1 = "url-description";
           atts.addAttribute("",qName1, qName1, "CDATA", urlD);
        }
        
        String urlT = (String) obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 13) - 1);
        if ( urlT != null )
        {
           String qName1 = "url-target";
           atts.addAttribute("",qName1, qName1, "CDATA", urlT);
        }
        
        Boolean keepTogether = (Boolean)(obj.getLocalPropertyValue( (TextElement.getIndexOffset() + 14) - 1));
        if ( keepTogether != null )
        {
           String qName1 = "keep-together";
           atts.addAttribute("",qName1, qName1, "CDATA", keepTogether.booleanValue()?"Yes":"No");
        }       
        
        
        // Superclass attributes are appended last, so they follow the text ones in the attribute
        // list.
        super.buildAttributes(obj,atts);
    }
    
    
    /**
     * output picks these overloads because obj is typed TextElement; they forward unchanged, so
     * children are written exactly as the superclass writes them.
     */
    public void outputChild(ISAXOut sax, TextElement obj)
    {
        super.outputChild(sax,obj);
    }
    
    public void outputChildren(ISAXOut sax, TextElement obj)
    {
        super.outputChildren(sax,obj);
    }
    
}
