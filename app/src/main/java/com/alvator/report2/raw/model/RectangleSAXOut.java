package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Class to export Rectangle objects in SAX format.
 *
 * <BR>
 */
public class RectangleSAXOut extends RawElementSAXOut {
   
    /**
     * Returns the tag name for a Rectangle.
     * @return the string "rect".
     */
    public String getTagName() { return "rect"; }

    /**
     * Method to export the Rectangle element to SAX representation.
     * @param out the destination to export to.
     * @param obj the Rectangle element being exported.
     */
    public void output(ISAXOut out, IBean obj) {
        // The cast fails with ClassCastException for any bean that is not a Rectangle.
        Rectangle rectangle = (Rectangle) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(rectangle, attrs);
        // The tag comes from the bean, so a subclass overriding getTagName changes the emitted
        // element without changing this exporter.
        out.startElement(obj.getTagName(), attrs);
        outputChild(out, rectangle);
        // Child content is written before the nested children; changing the order changes the
        // document layout that the parser expects.
        outputChildren(out, rectangle);
        out.endElement(obj.getTagName());
    }

    /**
     * Method to export the Rectangle element to SAX representation. with a tag name.
     * @param out the destination to export to.
     * @param obj the Rectangle element being exported.
     * @param tagName the tag string to use for the root element.
     */
    public void output(ISAXOut out, IBean obj, String tagName) {
        Rectangle rectangle = (Rectangle) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(rectangle, attrs);
        // Same as output above, except the caller's tag replaces the bean's own, which lets a
        // rectangle be written under a different element name.
        out.startElement(tagName, attrs);
        outputChild(out, rectangle);
        outputChildren(out, rectangle);
        out.endElement(tagName);
    }

    /**
     * Method to build the attributes to the root element. 
     * @param obj the IX Rectangle.
     * @param attrs the destination to export the attributes.
     * @see Rectangle
     */
    public void buildAttributes(Rectangle obj, AttributesImpl attrs) {
        super.buildAttributes(obj, attrs);
    }

    /**
     * Method to build the child content of the Rectangle.
     * @param out the destination to export to.
     * @param obj the source object.
     */
    public void outputChild(ISAXOut out, Rectangle obj) {
        super.outputChild(out, obj);
    }

    /**
     * Method to build the children of the Rectangle.
     * @param out the destination to export to.
     * @param obj the source object.
     */
    public void outputChildren(ISAXOut out, Rectangle obj) {
        super.outputChildren(out, obj);
    }
}
