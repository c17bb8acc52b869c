/*
 * Turns grouped MongoDB result documents into report paths, renders paths as HTML-escaped JSON
 * text, and formats single BSON values for display. Path construction converts each named group
 * field to JSON in order, so absent fields shorten the path. doFormat coerces the value to the
 * target type through the get helpers, using JSON null on a mismatch, before FormatHelper formats
 * it.
 */
package ambience
package adhocreport
package report

import Model.Path
import com.alvator.coredata.Data
import Data._
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import _root_.io.circe._
import report.render.html.format.FormatHelper
import com.alvator.coredata.Format
import com.alvator.mongodb.BsonTransform

object Path2 {
  def apply() = Path(Nil)
  def apply(value: Json) = Path(value :: Nil)
  def apply(doc: Document, groups: List[String], pathFormats: List[PathFormat] = Nil): Path = {
    // MinKey/MaxKey group values are left out of the path
    val pathValue = groups.flatMap { gName =>
      doc.get[BsonValue](gName).flatMap{ bson =>
        bson match {
          case _: BsonNull   => Some(Json.Null)
          case _: BsonMinKey => None
          case _: BsonMaxKey => None
          case bv: BsonValue => Some(BsonTransform.toJson(bv))
        }
      }
    }
    Path(pathValue)
  }

  /**
   * Joins compact values with slashes and escapes quotes, so values "a" and 1 give
   * &quot;a&quot;/1, while an empty path gives an escaped empty string literal.
   */
  def toJsonString(path: Path) = {
    if (path.isEmpty) "&quot;&quot;"
    else path.values.map(_.noSpaces).mkString("/").replace("\"", "&quot;")
  }

  /**
   * The same values rendered as one JSON array instead give [&quot;a&quot;,1].
   */
  def toJsonPath(path: Path): String = Json.arr(path.values:_*).noSpaces.replace("\"", "&quot;")

  final case class PathFormat(field: String, dataType: Type, format: String, zoneId: String, formatCxt: Format.Context)
  def doFormat(bson: BsonValue)(pf: PathFormat): String = {
    val json: Json =
      if (TimestampType == pf.dataType)
        getTimestamp(bson).map(Json.fromLong).getOrElse(Json.Null)
      else if (Int32Type == pf.dataType)
        getInt(bson).map(Json.fromInt).getOrElse(Json.Null)
      else if (DoubleType == pf.dataType)
        // fromDouble yields None for NaN or infinity, so those also become null.
        getDouble(bson).flatMap(Json.fromDouble).getOrElse(Json.Null)
      else
        BsonTransform.toJson(bson)
    FormatHelper.format(json, pf.dataType, pf.format, pf.zoneId, pf.formatCxt)
  }

  def getTimestamp(bson: BsonValue) = bson match {
    case b: BsonDateTime => Some(b.getValue)
    case b: BsonInt64    => Some(b.getValue)
    case _ => None
  }

  def getInt(bson: BsonValue) = bson match {
    case b: BsonInt32    => Some(b.getValue)
    case _ => None
  }

  def getDouble(bson: BsonValue) = bson match {
    case b: BsonDouble => Some(b.getValue)
    case b: BsonInt64  => Some(b.doubleValue)
    case b: BsonInt32  => Some(b.doubleValue)
    case _ => None
  }
}
