/*
 * Writes a StyledElement as one SAX element whose only attribute is its locally set style. Both
 * output methods build the attributes, open the element, run the two child hooks, which write
 * nothing here, and close it.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class StyledElementSAXOut implements IBeanSAXOut {
  public String getTagName(){
    return "styled-element" ;
  }
  public void output(ISAXOut out, IBean iBean){
    StyledElement bean = (StyledElement) iBean ;
    AttributesImpl attrs = new AttributesImpl() ;
    buildAttributes(bean, attrs) ;
    // The tag comes from the bean's own getTagName, not from this writer's; the overload below
    // writes the element under a name the caller gives instead.
    out.startElement( iBean.getTagName(), attrs ) ;
    outputChild(out, bean) ;
    outputChildren(out, bean);
    out.endElement( iBean.getTagName() ) ;
  }

  public void output(ISAXOut out, IBean iBean, String tag){
    StyledElement bean = (StyledElement) iBean ;
    AttributesImpl attrs = new AttributesImpl() ;
    buildAttributes(bean, attrs) ;
    out.startElement( tag, attrs ) ;
    outputChild(out, bean) ;
    outputChildren(out, bean);
    out.endElement( tag ) ;
  }
  public  void buildAttributes(StyledElement bean,  AttributesImpl attrs){
    String value ;
    // style
    value = (String)bean.getLocalPropertyValue(StyledElement.getIndexOffset()+ 1 - 1);
    if( value != null ) {
      String attrName = "style" ;
      attrs.addAttribute("", attrName, attrName, "CDATA", value ) ;
    }
  }
  public  void outputChild(ISAXOut out, StyledElement bean){
  }

  public  void outputChildren(ISAXOut out, StyledElement bean){
  }

}
