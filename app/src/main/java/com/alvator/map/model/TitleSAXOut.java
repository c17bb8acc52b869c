package com.alvator.map.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TitleSAXOut
implements IBeanSAXOut {


  /**
   * Tag for this element.
   */
  public String getTagName() {
    return "title";
  }

  public void output(ISAXOut p_out, IBean p_bean) {
    Title title = (Title)p_bean;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(title, attrs);

    p_out.startElement(p_bean.getTagName(), attrs);

    outputChild(p_out, title);
    outputChildren(p_out, title);
    // Text is written after the children, so the font element comes before the character data.
    p_out.characters(title.getText());

    p_out.endElement(p_bean.getTagName());
  }

  /**
   * Output using the given tag instead of the bean's tag name.
   */
  public void output(ISAXOut p_out, IBean p_bean, String p_tag) {
    Title title = (Title)p_bean;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(title, attrs);

    p_out.startElement(p_tag, attrs);

    outputChild(p_out, title);
    outputChildren(p_out, title);
    p_out.characters(title.getText());

    p_out.endElement(p_tag);
  }

  public void buildAttributes(Title p_title,
                              AttributesImpl p_attrs) {
    // attribute : "xml:space"
    String attrName = "xml:space";
    // Uses the XML namespace URI so readers keep the whitespace in the title text as written.
    p_attrs.addAttribute("http://www.w3.org/XML/1998/namespace",
                         "space", attrName, "CDATA", "preserve");

    // attribute : "location"
    String location = p_title.getLocation();
    if (location != null) {
      attrName = "location";
      p_attrs.addAttribute("", attrName, attrName, "CDATA", location);
    }
  }

  /**
   * Output child of Title Bean.
   * subclasses may override this method.
   */
  public void outputChild(ISAXOut p_out, Title p_title) {
    // Written under the "font" tag, which is the name TitleSAX looks for.
    p_out.output(p_title.getFont(), "font");
  }

  /**
   * Output children of Title Bean.
   * subclasses may override this method.
   */
  public void outputChildren(ISAXOut p_out, Title p_title) {
  }
}
