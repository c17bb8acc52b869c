/*
 * Turns a list of report result documents into RowRec records for HTML rendering. When the context
 * has neither groups nor fields, each document becomes one record with a single cell of type
 * Data.Unknown. Otherwise documents are read in order, and consecutive ones that RowRec.isEqual
 * treats as equal are buffered in TempRec. Each buffered run is then flushed into AllRec, either
 * as striped data rows or as one merged header/footer row. Each record carries a Path built from
 * its group values, plus group and field cells formatted by FormatHelper with the context's time
 * zone and format settings.
 */
package ambience.adhocreport.report.render.html.rowrec

import ambience.adhocreport.BlankNullEntity.jsonToUCodeJsonOpt
import ambience.adhocreport.Model.Path
import ambience.adhocreport.report.render.ReportRenderer.RenderContext
import ambience.adhocreport.report.Path2
import ambience.adhocreport.report.render.html.format.FormatHelper
import ambience.adhocreport.report.render.html.rowrec.Util._
import ambience.adhocreport.report.stream.consumers.{Count, NoFunction}
import ambience.adhocreport.report.stream.RowType.{Header, Row, RowType, Unknown}
import com.alvator.coredata.Data
import com.alvator.coredata.Data.Int32Type
import com.alvator.mongodb.BsonETL
import io.circe.Json
import org.mongodb.scala.bson.collection.immutable.Document

import scala.collection.mutable.ListBuffer

class RowRecBuilder(docs: List[Document], renderCxt: RenderContext) {
  /**
   * Run of consecutive equal records waiting to be flushed; its first record's row type decides
   * how the run is emitted.
   */
  private val TempRec     = new ListBuffer[RowRec]()
  /**
   * Output accumulator; it is never cleared, so a second buildRowRecs call on the same instance
   * appends to the first result.
   */
  private val AllRec      = new ListBuffer[RowRec]()

  def buildRowRecs(): List[RowRec] = {
    val noGroupNoField: Boolean = renderCxt.groups.isEmpty && renderCxt.fields.isEmpty
    if (noGroupNoField) {
      // Document order is kept, and no buffering, merging or striping applies in this case.
      AllRec.addAll(docs.map(toRowRec))
    } else {
      docs.foreach(buildNonEmptyRow)
      // The last run is never followed by a differing record, so it has to be flushed here or it
      // would be lost.
      handleRemainingRecs()
    }
    AllRec.toList
  }

  def buildNonEmptyRow(doc: Document): Unit = {
    val rec: RowRec = toRowRec(doc)
    // An empty buffer counts as not equal, so the first document simply starts a new run.
    val isEqual     = TempRec.headOption.exists(r => rec.isEqual(r))
    if (!isEqual) {
      TempRec.headOption.foreach { rowRec =>
        rowRec.rType match {
          case Row => doRows()
          // Any non-Row type, Unknown included, goes through the header/footer merge here, unlike
          // the final flush, which drops Unknown runs.
          case _   => doMergeHF()
        }
      }
      TempRec.clear()
    }
    TempRec.addOne(rec)
  }

  // Without fields only the first record is kept; otherwise every other record is striped
  def doRows(): Unit = {
    val once: IterableOnce[RowRec] = if (renderCxt.fields.isEmpty) {
      TempRec.headOption.map(r => r.copy(isStripe = true)).toList
    } else TempRec.zipWithIndex.map { case (r, idx) => r.copy(isStripe = idx % 2 == 0) }
    AllRec.addAll(once)
  }

  // Merges the buffered header/footer records into one row, taking the i-th field cell from the i-th record
  def doMergeHF(): Unit = TempRec.headOption.foreach { rec =>
    val rType = rec.rType
    // Header runs are dropped when there are no groups; footers and grouped headers are emitted.
    if (!(renderCxt.groups.isEmpty && rType == Header)) {
      val fieldCells = new ListBuffer[RecCell]()
      TempRec.zipWithIndex.foreach { case (r, i) =>
        // Example: three buffered records give cells rec0[0], rec1[1] and rec2[2]; a record with
        // too few cells adds nothing, so the later cells shift left.
        r.fieldCells.lift(i).map(cell => fieldCells.addOne(cell))
      }
      // Cells beyond the configured field count are cut off.
      val fields2   = fieldCells.take(renderCxt.fields.length).toList
      val groupCell = rec.groupCells
      val rec2      = rec.copy(groupCells = groupCell, fieldCells = fields2)
      AllRec.addOne(rec2)
    }
  }

  def handleRemainingRecs(): Unit = TempRec.headOption.foreach { rec =>
    rec.rType match {
      // An Unknown final run is only logged to stdout and is not added to the output.
      case Unknown => println("Last row recs group are Unknown type")
      case Row     => doRows()
      case _       => doMergeHF()
    }
  }

  def toRowRec(doc: Document): RowRec = RowRec(doc, buildPath(doc), getGroupCells(doc), getFieldCells(doc))

  def buildPath(doc: Document): Path = {
    val groupNames  = renderCxt.groups.map(g => g.name.value)
    val pathFormats = buildPathFormats(renderCxt)
    val path        = Path2(doc, groupNames, pathFormats)
    // Each path value is replaced by its jsonToUCodeJsonOpt conversion when one exists, and kept
    // as is otherwise.
    val values2     = path.values.map(value => jsonToUCodeJsonOpt(value).getOrElse(value))
    // Special sort values are removed, so they never become part of the path.
    Path(values2.filterNot(isSpecialSortValue))
  }

  def getGroupCells(doc: Document): List[RecCell] = {
    val recGroups = renderCxt.groups.map(g => RecField(g, renderCxt.getFieldType(g.name)))
    recGroups.map { group =>
      val name        = group.dimField.name
      val align       = group.dimField.columnProperties.alignment
      val valueStr    = getValueJson(doc, name)
        .map(json => FormatHelper.format(group.dataType, group.format, renderCxt.timeZone, renderCxt.formatCxt)(json))
        .getOrElse("")
      RecCell(valueStr, group.dataType.id, align, group.format)
    }
  }

  def getFieldCells(doc: Document): List[RecCell] =
    if (renderCxt.groups.isEmpty && renderCxt.fields.isEmpty) {
      val value = getValueNoGroupField(doc, renderCxt.formatCxt).getOrElse("")
      getValueNoGroupField(doc, renderCxt.formatCxt)
      List(RecCell(value, Data.Unknown.id))
    } else buildRecCells(doc)

  def buildRecCells(doc: Document): List[RecCell] = {
    val recFields = renderCxt.fields.map(dField => RecField(dField, renderCxt.getFieldType(dField.name)))
    recFields.zipWithIndex.map { case (recField, idx) =>
      // The row type is read from the document, so every cell of one record uses the same type.
      val rType: RowType = getRowType(doc)
      val value          = getValueOpt(doc, recField, rType).getOrElse("")
      val dataType       = getProperDataType(doc, rType, recField.dataType.id)
      val alignment      = recField.dimField.columnProperties.alignment
      // Cell properties are looked up by the field's position; a missing entry defaults to an
      // empty JSON object.
      val cellProperties = renderCxt.getFieldProp(idx).getOrElse(Json.obj())
      RecCell(value, dataType, alignment, recField.format, cellProperties)
    }
  }

  def getValueOpt(doc: Document, recField: RecField, rType: RowType): Option[String] = rType match {
    case Unknown => None
    case Row     => getValueJson(doc, recField.dimField.name)
      .map(json => FormatHelper.format(recField.dataType, recField.format, renderCxt.timeZone, renderCxt.formatCxt)(json))
    // Every other row type, such as a header or footer, shows the aggregate value.
    case _       => getFnValue(doc, recField)
  }

  /**
   * Without an fnType in the document the result is None, which gives an empty cell.
   */
  def getFnValue(doc: Document, recField: RecField): Option[String] = getStringOpt(doc, "fnType") match {
    case Some(fnType) => if (isShowLabel(recField)) {
      // With a label shown, a value v under function f reads "f(v)"; NoFunction yields None, so no
      // label appears.
      if (fnType == NoFunction.Type) None else getValue(doc, recField, fnType).map(v => s"$fnType($v)")
    } else getValue(doc, recField, fnType)
    case unknown      => unknown
  }

  def getValue(doc: Document, recField: RecField, fnType: String): Option[String] = {
    import FormatHelper.format
    fnType match {
      // Some("") gives an empty cell when the label is not shown.
      case NoFunction.Type => Some("")
      // Counts are formatted as Int32 with no format pattern, whatever the field's own type.
      case Count.Type      => Util.getValue(doc).map(json => format(Int32Type, "", renderCxt.timeZone, renderCxt.formatCxt)(json))
      case _               => Util.getValue(doc).map(json => format(recField.dataType, recField.format, renderCxt.timeZone, renderCxt.formatCxt)(json))
    }
  }

  def getProperDataType(doc: Document, rType: RowType, currentDataType: String): String = {
    if (rType == Row) currentDataType
    else {
      val fnType = getFnType(doc)
      // Keeps the cell type in line with the Int32 formatting used for counts.
      if (fnType == "Count") Int32Type.id else currentDataType
    }
  }

  /**
   * -1 marks a document without a rowIdx.
   */
  def getRowIdx(doc: Document): Int = BsonETL.get(doc, "rowIdx").map(bsonToInt).getOrElse(-1)

}
