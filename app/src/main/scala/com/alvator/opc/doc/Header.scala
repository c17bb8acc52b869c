/*
 * Header part loaded from a classpath XML template; each added Span is rendered with new
 * RunProperties and its elements are appended to the paragraph at /w:hdr/w:p.
 */
package com.alvator.opc.doc {

import com.alvator.arch.xml.XMLContent
import com.alvator.opc.XMLPart
import com.alvator.opc.util.XMLUtil

object Header {

  val ContentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml"

  val Hdr = "com/alvator/opc/doc/parts/header.xml"
}

  class Header extends XMLPart("/word/header1.xml", Header.ContentType) with SpanHolder  {

    this.setDocument(XMLUtil.loadResource(Header.Hdr))

    val root = m_Document.getRootElement
    val slot = Document.getElement(root, "/w:hdr/w:p")

    def add(s:Span):Unit = {
      // detach frees each element from any parent so slot can take it.
      s.xml (new RunProperties) foreach { e => slot.addContent (XMLContent (e).jdom.detach ()) }
    }
  }
}
