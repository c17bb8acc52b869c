package com.alvator.opc.doc

import scala.xml._

class BasicRunProperties(tc: BasicTableCell, cc: CellContent) extends RunProperties {
  override def xml = {
    <w:rPr xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
    {font1XML(cc) ::: boldXML ::: italicXML ::: strikeXML ::: fgXML ::: font2XML(cc) ::: underlineXML}
    </w:rPr>
  }
  protected def font1XML(cc: CellContent) = cc match {
    case gc: GraphicContent => List[Elem]()
    case _ => {
      val scope = new NamespaceBinding("w",
        "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
          TopScope)
      var md: MetaData = Null
      md = new PrefixedAttribute("w", "cs", tc.fontName, md)
      md = new PrefixedAttribute("w", "eastAsia", tc.fontName, md)
      md = new PrefixedAttribute("w", "hAnsi", tc.fontName, md)
      md = new PrefixedAttribute("w", "ascii", tc.fontName, md)
      List(new Elem("w", "rFonts", md, scope, true))
    }
  }
  protected def font2XML(cc: CellContent) = cc match {
    case gc: GraphicContent => List[Elem]()
    case _ => {
      val scope = new NamespaceBinding("w",
        "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
          TopScope)
      var md: MetaData = Null
      md = new PrefixedAttribute("w", "val", tc.fontSize.toString, md)
      val e1 = new Elem("w", "sz", md, scope, true)
      
      val scope2 = new NamespaceBinding("w",
        "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
          TopScope)
      var md2: MetaData = Null
      md2 = new PrefixedAttribute("w", "val", tc.fontSize.toString, md2)
      val e2 = new Elem("w", "szCs", md2, scope2, true)
      List(e1, e2)
    }
  }
  
  protected def boldXML = if (tc.bold) {
    val scope = new NamespaceBinding("w",
      "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
        TopScope)
    val e1 = new Elem("w", "b", Null, scope, true)

    val scope2 = new NamespaceBinding("w",
      "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
        TopScope)
    val e2 = new Elem("w", "bCs", Null, scope2, true)
    List(e1, e2)
  } else List[Elem]()

  protected def italicXML = if (tc.italic) {
    val scope = new NamespaceBinding("w",
      "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
        TopScope)
    val e = new Elem("w", "i", Null, scope, true)

    val scope2 = new NamespaceBinding("w",
      "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
        TopScope)
    val e2 = new Elem("w", "iCs", Null, scope2, true)
    List(e, e2)
  } else List[Elem]()

  protected def underlineXML = if (tc.underline) {
    val scope = new NamespaceBinding("w",
      "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
        TopScope)

    var md: MetaData = Null
    md = new PrefixedAttribute("w", "val", new Text("single"), md)
    val e = new Elem("w", "u", md, scope, true)
    List(e)
  } else List[Elem]()

  protected def strikeXML = if (tc.strikethrough) {
    val scope = new NamespaceBinding("w",
      "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
        TopScope)

    var md: MetaData = Null
    md = new PrefixedAttribute("w", "val", new Text("true"), md)
    val e = new Elem("w", "strike", md, scope, true)
    List(e)
  } else List[Elem]()

  protected def fgXML = tc.fg match {
    case Some(f) => {
      val scope = new NamespaceBinding("w",
        "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
          TopScope)
      var md: MetaData = Null
      md = new PrefixedAttribute("w", "val", f, md)
      val e = new Elem("w", "color", md, scope, true)
      List(e)
    }
    case None => List[Elem]()
  }
}
