/*
 * Reads a stylesheet-ref element into a fresh StylesheetRef. The first start of its own tag copies
 * the name attribute into the bean; all other tags and every end tag go to the base delegate.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class StylesheetRefSAX extends BasicSAXDelegate
{
  public StylesheetRefSAX(){
    this("stylesheet-ref" ) ;
  }

  public StylesheetRefSAX( String tag ){
    m_Tag = tag ;
    setStylesheetRef(new StylesheetRef() );
  }
  public String getTag() { return m_Tag; }
  protected void setStylesheetRef( StylesheetRef bean ) { m_StylesheetRef = bean ; }
  public Object getObject() { return m_StylesheetRef ; }

  protected void doStart( String tag, Attributes attrs ) {
    if( !m_AttributesInitialized && tag.equals(m_Tag)) {
      initAttributes(attrs);
    }
    else {
      super.doStart(tag,attrs);
    }
  }

  protected void initAttributes( Attributes attrs ) {
    // A missing attribute gives null, which setName stores unchanged.
    m_StylesheetRef.setName(attrs.getValue("name"));
    super.initAttributes(attrs);
  }
  protected void doEnd( String tag ){

    super.doEnd( tag );
  }
  protected StylesheetRef m_StylesheetRef;
  private String m_Tag;

}
