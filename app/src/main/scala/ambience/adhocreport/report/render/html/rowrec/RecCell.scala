/*
 * One rendered cell holding value text, data type, alignment, format and a JSON object of extra
 * cell properties.
 */
package ambience.adhocreport.report.render.html.rowrec

import io.circe.Json
import io.circe.Json._

final case class RecCell(value: String,
                         dataType: String,
                         align: String = "left",
                         format: String = "",
                         cellProperties: Json = obj())

object RecCell {
  /**
   * Empty value and data type, left-aligned, no format, empty properties.
   */
  val BlankCell = RecCell("", "")
}
