/*
 * Writes a heat-map XY UI bean out as one XML element through the SAX output channel. Each output
 * call builds the attribute list, opens the element, writes the child elements and closes it, so
 * children always nest inside the element. This class adds five attributes ahead of the inherited
 * ones, plus two axis children after the inherited children.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class HeatMapXYUiSAXOut extends AbstractUiSAXOut
{
    public String getTagName()
    {
        return "heatmapxy-ui";
    }
    
    /**
     * The element name comes from the bean's own getTagName rather than from this class's
     * getTagName.
     */
    public void output(ISAXOut out, IBean bean)
    {
        HeatMapXYUi ui = (HeatMapXYUi)bean;
        
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(ui, atts);
        out.startElement(bean.getTagName(), atts);

        outputChild(out, ui);
        outputChildren(out, ui);

        out.endElement(bean.getTagName());
    }
    
    /**
     * Same sequence as the other overload, but the caller picks the element name so the same bean
     * can be written under a parent-specific tag.
     */
    public void output(ISAXOut out, IBean bean, String tagName)
    {
        HeatMapXYUi ui = (HeatMapXYUi)bean;
        
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(ui, atts);
        out.startElement(tagName, atts);

        outputChild(out, ui);
        outputChildren(out, ui);

        out.endElement(tagName);
    }
    
    /**
     * Booleans are written as the literal strings "Yes" and "No" rather than true and false, so a
     * reader must accept those two values.
     */
    public void buildAttributes(HeatMapXYUi ui, AttributesImpl atts)
    {
        String s;

        s = "scale-legend-visible";
        atts.addAttribute("", s, s, "CDATA", 
            ui.isScaleLegendVisible() ? "Yes" : "No");

        // Optional text attributes are left out entirely when null instead of being written empty,
        // so an absent label stays absent on reload.
        s = "scale-legend-label";
        String scaleLegendLabel = ui.getScaleLegendLabel();
        if (scaleLegendLabel != null)
          atts.addAttribute("", s, s, "CDATA", scaleLegendLabel);

        s = "scale-legend-position";
        String scaleLegendPosition = ui.getScaleLegendPosition();
        if (scaleLegendPosition != null)
          atts.addAttribute("", s, s, "CDATA", scaleLegendPosition);

        s = "domain-gridlines-visible";
        atts.addAttribute("", s, s, "CDATA", 
            ui.isDomainGridlinesVisible() ? "Yes" : "No");

        s = "range-gridlines-visible";
        atts.addAttribute("", s, s, "CDATA", 
            ui.isRangeGridlinesVisible() ? "Yes" : "No");

        // The inherited attributes are added after this class's five, so they come after them in
        // the attribute list.
        super.buildAttributes(ui, atts);
    }
    
    public void outputChild(ISAXOut out, HeatMapXYUi ui)
    {
        // Inherited children are written first, then the x axis as "x-axis" and the y axis as
        // "y-axis".
        super.outputChild(out, ui);

        out.output(ui.getXAxis(), "x-axis");
        out.output(ui.getYAxis(), "y-axis");
    }
    
    public void outputChildren(ISAXOut out, HeatMapXYUi ui)
    {
        super.outputChildren(out, ui);

    }
}
