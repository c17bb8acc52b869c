/*
 * Pulls fields out of report row documents and turns them into JSON values, formatted strings,
 * group paths, row types and levels for HTML row rendering. getValueJson is the core reader: it
 * drops MinKey, MaxKey and timestamp values, and wraps binary data in an object holding its mime
 * type and base64 text. buildPath joins the document with the context's group names and per-group
 * formats, then removes MinKey and MaxKey entries from the path. Integer readers give -1 when a
 * field is missing or is not a 32-bit integer.
 */
package ambience.adhocreport.report.render.html.rowrec

import java.nio.charset.StandardCharsets
import java.util.Base64

import ambience.adhocreport.BlankNullEntity
import ambience.adhocreport.report.Path2
import ambience.adhocreport.report.Path2.PathFormat
import ambience.adhocreport.report.render.BinaryUtil
import ambience.adhocreport.report.render.ReportRenderer.RenderContext
import ambience.adhocreport.report.render.html.format.FormatHelper
import ambience.adhocreport.report.stream.RowType
import ambience.adhocreport.report.stream.RowType.RowType
import com.alvator.coredata.Data
import com.alvator.coredata.Format.Context
import com.alvator.mongodb.{BsonETL, BsonTransform, JsonTransformer}
import io.circe.Json
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.adhocreport.Model._

object Util {
  def isSpecialSortValue(value: Json): Boolean = {
    val bson = JsonTransformer.toBson(value)
    // Converts the JSON back to BSON and is true only when the result is the MinKey or MaxKey
    // value.
    bson == org.mongodb.scala.bson.BsonMinKey || bson == org.mongodb.scala.bson.BsonMaxKey
  }

  def getValue(doc: Document): Option[Json] = getValueJson(doc, "value")

  def getValueJson(doc: Document, field: String): Option[Json] =
    doc.get[BsonValue](field).flatMap {
      // Returning None makes these values look the same as a missing field to callers.
      case _: BsonMinKey | _: BsonMaxKey | _: BsonTimestamp => None
      // binary content becomes an object holding its mime type and base64 data
      case bin: BsonBinary =>
        val bytes = bin.getData
        val encodedBytes = new String(Base64.getEncoder.encode(bytes), StandardCharsets.UTF_8)
        val mimeType = BinaryUtil.getMimeType(bytes)
        Some(Json.obj("mimeType" -> Json.fromString(mimeType.value),
          "data" -> Json.fromString(encodedBytes)))
      case x =>
        val json = BsonTransform.toJson(x)
        // Uses BlankNullEntity's replacement JSON when it gives one, and otherwise the plain
        // conversion.
        Some(BlankNullEntity.jsonToUCodeJsonOpt(json).getOrElse(json))
    }

  def getValueNoGroupField(doc: Document, cxt: Context): Option[String] = {
    val valueJson = getValueJson(doc, "value")
    // Every value is formatted as Int32 type, whatever its real type.
    val valueOpt = valueJson.map(FormatHelper.format(Data.Int32Type, "", "", cxt))
    valueOpt.map(d => String.valueOf(d))
  }

  def isShowLabel(recField: RecField): Boolean = recField.dimField match {
    case field: DimField => field.function.show
    case _ => false
  }

  /**
   * Yields "" when fnType is missing; asString throws if the field holds a non-string value.
   */
  def getFnType(doc: Document): String = doc.get[BsonValue]("fnType").map(_.asString().getValue).getOrElse("")

  def buildPath(doc: Document, renderCxt: RenderContext): Path = {
    val groupNames: List[String] = renderCxt.groups.map(_.name)
    val pathFormats = buildPathFormats(renderCxt)
    val path = Path2(doc, groupNames, pathFormats)
    Path(path.values.filterNot(Util.isSpecialSortValue))
  }

  /**
   * A group with no schema field of the same name is skipped, so the result can be shorter than
   * the group list.
   */
  def buildPathFormats(renderCxt: RenderContext): List[PathFormat] = for(
    gName <- renderCxt.groups.map(_.name);
    field <- renderCxt.schema.fields.find(_.name == gName.value);
    format <- renderCxt.groups.find(_.name == gName).map(_.columnProperties.format);
    pFormat <- Some(PathFormat(gName, field.dataType, format, renderCxt.timeZone, renderCxt.formatCxt))
  ) yield pFormat

  def getRowType(doc: Document): RowType = BsonETL.get(doc, "type").map(_.asString().getValue) match {
    // A missing "type" field gives Unknown.
    case Some(value) => RowType.toRowType(value)
    case None => RowType.Unknown
  }

  def getLevel(doc: Document): Int = doc.get[BsonValue]("level").map(bsonToInt).getOrElse(-1)

  def getSortLevel(doc: Document): Int = doc.get[BsonValue]("sortLevel").map(bsonToInt).getOrElse(-1)

  def getStringOpt(doc: Document, field: String): Option[String] =
    doc.get[BsonValue](field).map {
      case bs: BsonString => bs.getValue
      // A non-string value is printed and gives Some(""), not None, so callers cannot tell it from
      // an empty string.
      case other => println("#ERROR extract string from bson. " + field + ":" + other); ""
    }

  def bsonToInt(bsonValue: BsonValue): Int = bsonValue match {
    case bi: BsonInt32 => bi.getValue
    // Int64 and Double values also fall here, so 5L gives -1.
    case _ => -1
  }

}
