/*
 * Renders a currency-typed table cell whose table:currency code comes from the style registered
 * under styleId.
 */
package com.alvator.odf
package spreadsheet

import scala.xml.{Document => _, _}

class CurrencyCell(number: String, styleId: String) extends Cell {

  def xml(doc: Document): Node = {
    val cs = doc.content.styleManager.getStyle(styleId) match {
      case Some(cs: CurrencyStyle) => cs
      // A presentation style can name a data style, and that name is mapped back to a data-style
      // id and looked up again; if any step finds nothing or a non-currency style,
      // CurrencyStyle.Default is used.
      case Some(ps: PresentationStyle) => {
        val manager = doc.content.styleManager
        ps.optDataStyle.map(name => 
          AbstractDataStyle.undoDataStyleId(name))
          .flatMap(dataStyleId => manager.getStyle(dataStyleId)) match {
          case Some(cs: CurrencyStyle) => cs
          case _ => CurrencyStyle.Default
        }
      }
      case _ => CurrencyStyle.Default
    }
    // Each attribute is prepended to the previous list, so the output order is value-type, value,
    // currency, style-name.
    var md: MetaData = Null
    md = new PrefixedAttribute("table", "style-name", styleId, md)
    md = new PrefixedAttribute("table", "currency", cs.currencyCode, md)
    md = new PrefixedAttribute("office", "value", number, md)
    md = new PrefixedAttribute("office", "value-type", Text("currency"), md)
    new Elem("table", "table-cell", md, TopScope, true)
  }
}
