package com.alvator.map.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ShapefileSAXOut extends MapSourceSAXOut {
  /**
   * Tag for this element.
   */
  public String getTagName() {
    return "shapefile";
  }

  public void output(ISAXOut p_out, IBean p_bean) {
    // Throws ClassCastException if the bean is not a Shapefile.
    Shapefile shapefile = (Shapefile)p_bean;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(shapefile, attrs);

    p_out.startElement(p_bean.getTagName(), attrs);

    // These overloads take a Shapefile and pass on to MapSourceSAXOut, so base children are
    // written too.
    outputChild(p_out, shapefile);
    outputChildren(p_out, shapefile);

    p_out.endElement(p_bean.getTagName());
  }

  /**
   * Output using the given tag instead of the bean's tag name.
   */
  public void output(ISAXOut p_out, IBean p_bean, String p_tag) {
    Shapefile shapefile = (Shapefile)p_bean;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(shapefile, attrs);

    p_out.startElement(p_tag, attrs);

    outputChild(p_out, shapefile);
    outputChildren(p_out, shapefile);

    p_out.endElement(p_tag);
  }

  public void buildAttributes(Shapefile p_shapefile,
                              AttributesImpl p_attrs) {
    String attrName;

    // attribute : "shp-url"
    String shp = p_shapefile.getSHP();
    // A null location is skipped rather than written as an empty value.
    if (shp != null) {
      attrName = "shp-url";
      p_attrs.addAttribute("", attrName, attrName, "CDATA", shp);
    }

    // The own attribute is added first, so shp-url comes before the MapSource attributes in the
    // list.
    super.buildAttributes(p_shapefile, p_attrs);
  }

  /**
   * Output child of Shapefile Bean.
   * subclasses may override this method.
   */
  public void outputChild(ISAXOut p_out, Shapefile p_shapefile) {
    super.outputChild(p_out, p_shapefile);
  }

  /**
   * Output children of Shapefile Bean.
   * subclasses may override this method.
   */
  public void outputChildren(ISAXOut p_out, Shapefile p_shapefile) {
    super.outputChildren(p_out, p_shapefile);
  }
}
