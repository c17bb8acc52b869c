/*
 * Reads a stylesheet element into a fresh Stylesheet. Each nested style start hands parsing to a
 * new StyleSAX, and the matching end adds the finished Style to the sheet. Every other tag goes to
 * the base delegate.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class StylesheetSAX extends BasicSAXDelegate
{
  public StylesheetSAX(){
    this("stylesheet" ) ;
  }

  public StylesheetSAX( String tag ){
    m_Tag = tag ;
    setStylesheet(new Stylesheet() );
  }
  public String getTag() { return m_Tag; }
  protected void setStylesheet( Stylesheet bean ) { m_Stylesheet = bean ; }
  public Object getObject() { return m_Stylesheet ; }

  protected void doStart( String tag, Attributes attrs ) {
    if( !m_AttributesInitialized && tag.equals(m_Tag)) {
      initAttributes(attrs);
    }
    else if( tag.equals("style")){
      m_Delegate = new StyleSAX("style");
    }
    else {
      super.doStart(tag,attrs);
    }
  }

  protected void initAttributes( Attributes attrs ) {
    super.initAttributes(attrs);
  }
  protected void doEnd( String tag ){
    if( tag.equals("style")){
      Style obj = (Style) m_Delegate.getObject();
      // addStyle keys each style by its name, so a later style with the same name replaces an
      // earlier one.
      m_Stylesheet.addStyle(obj);
    } else {
      super.doEnd( tag );
    }
  }
  protected Stylesheet m_Stylesheet;
  private String m_Tag;

}
