/*
 * Builds an empty table:table-column element with style:family set to table-column and
 * table:style-name set to the given name.
 */
package com.alvator.odf
package spreadsheet

import scala.xml._

class Column(name: String) {

  def xml(): Node = {
    var md: MetaData = Null
    md = new PrefixedAttribute("style", "family", Text("table-column"), md)
    md = new PrefixedAttribute("table", "style-name", name, md)
    new Elem("table", "table-column", md, TopScope, true)
  }
}
