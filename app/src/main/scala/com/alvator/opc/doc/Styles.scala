  /*
   * Supplies the word/styles.xml part, loaded from a bundled resource, and lets callers add two
   * tab stops sized to the page body width. setBodyWidth edits the tab lists of the fourth and
   * fifth w:style elements in place.
   */
  package com.alvator.opc.doc

  import com.alvator.arch.xml.XMLContent
  import com.alvator.opc.XMLPart
  import com.alvator.opc.util.XMLUtil
  import scala.xml._

  class Styles extends XMLPart("/word/styles.xml", Styles.ContentType) {
    setDocument(XMLUtil.loadResource(Styles.XML))

    val root = m_Document.getRootElement

    def setBodyWidth(w: Int): Unit = {
      // XPath indexes count from 1, so these pick the fourth and fifth style; the resource must
      // hold both, each with a w:pPr/w:tabs.
      val hdrTabs = Document.getElement(root, "/w:styles/w:style[4]/w:pPr/w:tabs")
      val ftrTabs = Document.getElement(root, "/w:styles/w:style[5]/w:pPr/w:tabs")
      var scope: NamespaceBinding = TopScope
      scope = NamespaceBinding("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", scope)
      // Centre tab at half the width by integer division: w = 9026 gives pos 4513, and an odd 9027
      // also gives 4513.
      val t1 = XMLContent(Elem("w", "tab",
        new PrefixedAttribute("w", "leader", Text("none"), new PrefixedAttribute("w", "pos", (w / 2).toString,
          new PrefixedAttribute("w", "val", Text("center"), Null))), scope, true))

      var scope1: NamespaceBinding = TopScope
      scope1 = NamespaceBinding("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", scope1)
      // Right tab at the full width, 9026 in the example above.
      val t2 = XMLContent(Elem("w", "tab",
        new PrefixedAttribute("w", "leader", Text("none"), new PrefixedAttribute("w", "pos", w.toString,
          new PrefixedAttribute("w", "val", Text("right"), Null))), scope1, true))

      hdrTabs.addContent(t1.jdom.detach); hdrTabs.addContent(t2.jdom.detach)
      ftrTabs.addContent(t1.jdom.detach); ftrTabs.addContent(t2.jdom.detach)
    }
  }

  object Styles {
    val ContentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml"
    val XML = "com/alvator/opc/doc/parts/word/styles.xml"
  }
