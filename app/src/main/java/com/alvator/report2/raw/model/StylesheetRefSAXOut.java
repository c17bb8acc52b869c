/*
 * Writes a StylesheetRef as one element whose only attribute is its name. The two output methods
 * differ only in whether the tag comes from the bean or from the caller, and the child hooks write
 * nothing.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class StylesheetRefSAXOut implements IBeanSAXOut {
  public String getTagName(){
    return "stylesheet-ref" ;
  }
  public void output(ISAXOut out, IBean iBean){
    StylesheetRef bean = (StylesheetRef) iBean ;
    AttributesImpl attrs = new AttributesImpl() ;
    buildAttributes(bean, attrs) ;
    out.startElement( iBean.getTagName(), attrs ) ;
    outputChild(out, bean) ;
    outputChildren(out, bean);
    out.endElement( iBean.getTagName() ) ;
  }

  public void output(ISAXOut out, IBean iBean, String tag){
    StylesheetRef bean = (StylesheetRef) iBean ;
    AttributesImpl attrs = new AttributesImpl() ;
    buildAttributes(bean, attrs) ;
    out.startElement( tag, attrs ) ;
    outputChild(out, bean) ;
    outputChildren(out, bean);
    out.endElement( tag ) ;
  }
  public  void buildAttributes(StylesheetRef bean,  AttributesImpl attrs){
    String value ;
    // name
    value = (String)bean.getLocalPropertyValue(StylesheetRef.getIndexOffset()+ 1 - 1);
    if( value != null ) {
      String attrName = "name" ;
      attrs.addAttribute("", attrName, attrName, "CDATA", value ) ;
    }
  }
  public  void outputChild(ISAXOut out, StylesheetRef bean){
  }

  public  void outputChildren(ISAXOut out, StylesheetRef bean){
  }

}
