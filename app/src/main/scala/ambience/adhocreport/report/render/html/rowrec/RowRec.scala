/*
 * Wraps one report row's MongoDB document with its path and its group and field cells, and reads
 * the row type, level and sort level from the document lazily, once each on first use.
 */
package ambience.adhocreport.report.render.html.rowrec

import ambience.adhocreport.Model.Path
import ambience.adhocreport.report.render.html.rowrec.Util.{bsonToInt, getLevel, getRowType, getSortLevel}
import ambience.adhocreport.report.stream.RowType.RowType
import com.alvator.mongodb.BsonETL._
import org.mongodb.scala.bson.collection.immutable.Document

final case class RowRec
(doc: Document, path: Path
, groupCells: List[RecCell], fieldCells: List[RecCell]
, isStripe: Boolean = false) {
  lazy val rType: RowType = getRowType(doc)
  lazy val level: Int = getLevel(doc)
  lazy val sortLevel: Int = getSortLevel(doc)
  // -1 when the document has no rowIdx
  lazy val rowIdx: Int = get(doc, "rowIdx").map(bsonToInt).getOrElse(-1)

  /**
   * Ignores the document, the cells and the stripe flag, so rows built from different documents
   * can still match.
   */
  def isEqual(r: RowRec): Boolean = rType == r.rType && level == r.level && path == r.path
}
