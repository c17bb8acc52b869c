/*
 * Turns a row-type string into the matching case object by comparing ids, falling back to Unknown.
 */
package ambience.adhocreport.report.stream

object RowType {

  def toRowType(rowType: String): RowType = {
    // Matching is exact and case-sensitive; Unknown is absent from allRowType, so "Unknown" also
    // arrives through the fallback.
    allRowType.find(r => r.id == rowType).getOrElse(Unknown)
  }

  private def allRowType: List[RowType] = {
    List(Row,AllHeader,AllFooter,Header,Footer,First)
  }

  sealed trait RowType{
    def id: String
  }
  case object Row extends RowType{val id = "Row"}
  case object AllHeader extends RowType{val id = "AllHeader"}
  case object AllFooter extends RowType{val id = "AllFooter"}
  case object Header extends RowType{val id = "Header"}
  case object Footer extends RowType{val id = "Footer"}
  case object Unknown extends RowType{val id = "Unknown"}
  case object First extends RowType{val id = "First"}
}
