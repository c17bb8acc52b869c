/*
 * Works out which row types of a paged report are shown and which are hidden. The table-wide
 * header and footer follow the table properties, while the group header and footer follow the
 * first group only. Each of the four row types lands in exactly one of the two lists, since both
 * lists test the same flags with opposite signs.
 */
package ambience.adhocreport.report.agg.pagination
import ambience.adhocreport.Model.{GroupProperties, ReportRequest, TableProperties}
import ambience.adhocreport.report.stream.RowType
import ambience.adhocreport.report.stream.RowType.RowType

class ReportRequestExtractor(request: ReportRequest) {

  def rowsShowing: List[RowType] = {
    List(
      isShow(tableProp.allHeader.show, RowType.AllHeader),
      isShow(tableProp.allFooter.show, RowType.AllFooter),
      isShow(groupsHeadProp.exists(_.showHeader), RowType.Header),
      isShow(groupsHeadProp.exists(_.showFooter), RowType.Footer)
    ).flatten
  }

  def rowsHiding: List[RowType] = {
    List(
      isShow(!tableProp.allHeader.show, RowType.AllHeader),
      isShow(!tableProp.allFooter.show, RowType.AllFooter),
      isShow(!groupsHeadProp.exists(_.showHeader), RowType.Header),
      isShow(!groupsHeadProp.exists(_.showFooter), RowType.Footer)
    ).flatten
  }

  /**
   * With no groups this is None, so exists gives false and Header and Footer are always hidden.
   */
  private def groupsHeadProp: Option[GroupProperties] = request.groups.headOption.map(_.properties)

  private def tableProp: TableProperties = request.tableProperties

  /**
   * Some when the flag is set. The callers flatten away the Nones, keeping the order AllHeader,
   * AllFooter, Header, Footer.
   */
  private def isShow(showing: Boolean, rowType: RowType): Option[RowType] = if (showing) Some(rowType) else None
}
