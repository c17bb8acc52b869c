/*
 * Footer part loaded from a classpath XML template; each added Span is rendered with new
 * RunProperties and its elements are appended to the paragraph at /w:ftr/w:p.
 */
package com.alvator.opc.doc {

import com.alvator.arch.xml.XMLContent
import com.alvator.opc.XMLPart
import com.alvator.opc.util.XMLUtil

object Footer {

  val ContentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml"

  val Ftr = "com/alvator/opc/doc/parts/footer.xml"
}
  class Footer extends XMLPart("/word/footer1.xml", Footer.ContentType) with SpanHolder  {

    this.setDocument(XMLUtil.loadResource(Footer.Ftr))

    val root = m_Document.getRootElement
    val slot = Document.getElement(root, "/w:ftr/w:p")

    def add(s:Span):Unit = {
      // detach frees each element from any parent so slot can take it.
      s.xml(new RunProperties) foreach { e => slot.addContent (XMLContent (e).jdom.detach ())}
    }
  }
}
