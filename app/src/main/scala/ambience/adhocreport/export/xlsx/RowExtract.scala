/*
 * Models the rows built for an xlsx export. Each row has properties (a class name and row styles)
 * and a list of cells. A cell may be plain text, a link with a path, a span with a count, or an
 * image. Both row and cell traits are sealed, so matches over them are checked for exhaustiveness.
 */
package ambience.adhocreport.`export`.xlsx

import ambience.adhocreport.Model.Path
import ambience.adhocreport.Model.RowStyle

object RowExtract {

  sealed trait BaseRow {
    def properties: Properties
    def cellContents: List[BaseCellContent]
  }
  case class Row(properties: Properties, cellContents: List[BaseCellContent]) extends BaseRow
  final case class BreadCrumbRow(properties: Properties, cellContents: List[BaseCellContent]) extends BaseRow
  final case class Properties(className: String, styles: List[RowStyle])

  sealed trait BaseCellContent {
    def content: String
  }
  final case class CellContent(content: String) extends BaseCellContent
  final case class CellContentLink(content: String, path: Path) extends BaseCellContent {
    /**
     * Splits on every colon, so "a:b:c" gives List("a", "b", "c"), and trailing empty pieces are
     * dropped by String.split.
     */
    def splitContent: List[String] = content.split(":").toList
  }
  final case class CellContentSpan(content: String, span: Int) extends BaseCellContent
  final case class CellContentImage(content: String) extends BaseCellContent {
    // Abbreviates the (typically long, encoded) image content to its first and last 10 characters
    override def toString: String = {
      val str =
        // Content under 20 characters repeats itself, so "abc" prints as "abc...abc".
        if (content.isEmpty) ""
        else content.take(10) + "..." + content.takeRight(10)
      s"CellContentImage($str)"
    }
  }

}
