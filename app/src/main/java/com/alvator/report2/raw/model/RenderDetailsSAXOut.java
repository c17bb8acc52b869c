package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Class to export RenderDetails objects in SAX format.
 *
 * <BR>
 */
public class RenderDetailsSAXOut implements IBeanSAXOut {
   
    /**
     * Returns the tag name for a RenderDetails.
     * @return the string "render-details".
     */
    public String getTagName() { return "render-details"; }

    /**
     * Method to export the RenderDetails element to SAX representation.
     * @param out the destination to export to.
     * @param obj the RenderDetails element being exported.
     */
    public void output(ISAXOut out, IBean obj) {
        RenderDetails renderDetails = (RenderDetails) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(renderDetails, attrs);
        out.startElement(obj.getTagName(), attrs);
        outputChild(out, renderDetails);
        outputChildren(out, renderDetails);
        out.endElement(obj.getTagName());
    }

    /**
     * Method to export the RenderDetails element to SAX representation. with a tag name.
     * @param out the destination to export to.
     * @param obj the RenderDetails element being exported.
     * @param tagName the tag string to use for the root element.
     */
    public void output(ISAXOut out, IBean obj, String tagName) {
        RenderDetails renderDetails = (RenderDetails) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(renderDetails, attrs);
        out.startElement(tagName, attrs);
        outputChild(out, renderDetails);
        outputChildren(out, renderDetails);
        out.endElement(tagName);
    }

    /**
     * Method to build the attributes to the root element. 
     * @param obj the IX RenderDetails.
     * @param attrs the destination to export the attributes.
     * @see RenderDetails
     */
    public void buildAttributes(RenderDetails obj, AttributesImpl attrs) {
        {
            String value = obj.getMimeType();
            // Null mime types are left out rather than written as empty strings, matching
            // copyAttrs.
            if (value != null) {
                String name = "mime-type";
                attrs.addAttribute("", name, name, "CDATA", value);
            }
        }
    }

    /**
     * Method to build the child content of the RenderDetails.
     * @param out the destination to export to.
     * @param obj the source object.
     */
    public void outputChild(ISAXOut out, RenderDetails obj) {
    }

    /**
     * Method to build the children of the RenderDetails.
     * @param out the destination to export to.
     * @param obj the source object.
     */
    public void outputChildren(ISAXOut out, RenderDetails obj) {
        // Parameters are wrapped in a parameters element, while the parser reacts to param
        // elements directly; the wrapper tag falls through to the superclass handler when read
        // back.
        out.startElement("parameters", new AttributesImpl());
        // Parameters are written in HashMap iteration order, so their order in the output is not
        // fixed.
        out.output(obj.getParameterIterator());
        out.endElement("parameters");
    }
}
