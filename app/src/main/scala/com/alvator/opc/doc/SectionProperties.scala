  package com.alvator.opc.doc

  import scala.xml._

  class SectionProperties {
    import SectionProperties._

    var headerRef: Option[String] = None
    var footerRef: Option[String] = None
    var orientation = Portrait; var width: Int = 11906; var height: Int = 16838
    var top: Int = 1440; var right: Int = 720; var left: Int = 720; var bottom: Int = 1440
    var header: Int = 720; var footer: Int = 720

    override def equals(obj: Any): Boolean = {
      if (obj.isInstanceOf[SectionProperties]) {
        val sp = obj.asInstanceOf[SectionProperties]
        (headerRef == sp.headerRef && footerRef == sp.footerRef && orientation == sp.orientation &&
          width == sp.width && height == sp.height && top == sp.top && right == sp.right && left == sp.left &&
          bottom == sp.bottom && header == sp.header && footer == sp.footer)
      } else false
    }

    def getBodyWidth: Int = width - left - right

    def xml: Elem =
    <w:sectPr xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships" xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      {headerRef.map(ref => <w:headerReference r:id={ref} w:type="default"/>).toList}
      {footerRef.map(ref => <w:footerReference r:id={ref} w:type="default"/>).toList}
      <w:type w:val="nextPage"/>
      <w:pgSz w:h={s(height)} w:w={s(width)} w:orient={orientation}/>
      <w:pgMar w:top={s(top)} w:right={s(right)} w:bottom={s(bottom)} w:left={s(left)} w:header={s(header)} w:footer={s(footer)} w:gutter="0"/>
      <w:pgNumType w:fmt="decimal"/>
      <w:textDirection w:val="lrTb"/>
    </w:sectPr>

    def s(i: Int): String = i.toString()
  }

  object SectionProperties {
      val Portrait = "portrait"; val Landscape = "landscape"
    }
