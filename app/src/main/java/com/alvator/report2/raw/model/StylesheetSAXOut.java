/*
 * Writes a Stylesheet as an element with no attributes whose children are its styles, passed as an
 * iterator to the output sink. The two output methods differ only in where the tag name comes
 * from.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class StylesheetSAXOut implements IBeanSAXOut {
  public String getTagName(){
    return "stylesheet" ;
  }
  public void output(ISAXOut out, IBean iBean){
    Stylesheet bean = (Stylesheet) iBean ;
    AttributesImpl attrs = new AttributesImpl() ;
    buildAttributes(bean, attrs) ;
    out.startElement( iBean.getTagName(), attrs ) ;
    outputChild(out, bean) ;
    outputChildren(out, bean);
    out.endElement( iBean.getTagName() ) ;
  }

  public void output(ISAXOut out, IBean iBean, String tag){
    Stylesheet bean = (Stylesheet) iBean ;
    AttributesImpl attrs = new AttributesImpl() ;
    buildAttributes(bean, attrs) ;
    out.startElement( tag, attrs ) ;
    outputChild(out, bean) ;
    outputChildren(out, bean);
    out.endElement( tag ) ;
  }
  public  void buildAttributes(Stylesheet bean,  AttributesImpl attrs){
  }
  public  void outputChild(ISAXOut out, Stylesheet bean){
  }

  public  void outputChildren(ISAXOut out, Stylesheet bean){
    // Styles come out in the map's iteration order. For the default HashMap this is not the order
    // in which they were added or read.
    out.output(bean.getStyleIterator() ) ;
  }

}
