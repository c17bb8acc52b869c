/*
 * Converts a record's JSON id into the BSON value that matches its declared data type. bsonId
 * picks a converter by type, and each converter returns None when the JSON has the wrong shape.
 * When no type matches or conversion fails, the id is read as an ObjectId from an $oid form,
 * either bare or nested under _id.
 */
package ambience.recordeditor.editor

import ambience.recordeditor.Model.RecordId
import com.alvator.coredata.Data.*
import com.alvator.json.JsonLens
import io.circe.Json
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonDateTime, BsonDecimal128, BsonDouble, BsonInt32, BsonInt64, BsonObjectId, BsonString}

import java.util.Date

object IDUtil {
  def bsonId(recordId: RecordId): Option[BsonValue] = {
    val bsonIdOpt = recordId.dataType match {
      case StringType => getBsonStrId(recordId.id)
      case Int32Type => getBsonIdInt32(recordId.id)
      case Int64Type => getBsonIdInt64(recordId.id)
      case DoubleType => getBsonIdDouble(recordId.id)
      case DecimalType => getBsonIdDecimal(recordId.id)
      case IsoLocalDateType => getBsonIdTimeOrDate(recordId.id)
      case IsoLocalTimeType => getBsonIdTimeOrDate(recordId.id)
      case TimestampType => getBsonIdTimestamp(recordId.id)
      case _ => None
    }

    // For example, a StringType id sent as {"$oid": "..."} fails both string checks and ends up
    // here.
    if (bsonIdOpt.isDefined) bsonIdOpt
    else getBsonObjId(recordId.id)
  }

  def getBsonStrId(id: Json): Option[BsonValue] =
    id.asString.map(BsonString(_)) match {
      // Also accepts an object whose _id field is a string.
      case None => JsonLens.root._id.string.getOption(id).map(BsonString(_))
      case other => other
    }

  def getBsonObjId(id: Json): Option[BsonValue] =
    JsonLens.root._id.$oid.string.getOption(id) match {
      case Some(idStr) => Some(BsonObjectId(idStr))
      case _ => JsonLens.root.$oid.string.getOption(id).map(BsonObjectId(_))
    }

  /**
   * toInt yields None for fractional or out-of-range numbers, such as 3000000000.
   */
  def getBsonIdInt32(id: Json): Option[BsonValue] = id.asNumber.flatMap(n => n.toInt.map(d => BsonInt32(d)))

  def getBsonIdInt64(id: Json): Option[BsonValue] = id.asNumber.flatMap(n => n.toLong.map(d => BsonInt64(d)))

  def getBsonIdDouble(id: Json): Option[BsonValue] = id.asNumber.map(n => BsonDouble(n.toDouble))

  def getBsonIdDecimal(id: Json): Option[BsonValue] = id.asNumber.flatMap(n => n.toBigDecimal.map(d => BsonDecimal128(d)))

  def getBsonIdTimeOrDate(id: Json): Option[BsonValue] = id.asString.map(s => BsonString(s))

  /**
   * Accepts bare epoch milliseconds or an object holding them under $date.
   */
  def getBsonIdTimestamp(id: Json): Option[BsonValue] =
    (if (id.isObject) id.asObject.flatMap(_.apply("$date")) else Some(id))
      .flatMap(j => j.asNumber.flatMap(n => n.toLong))
      .flatMap(l => Some(BsonDateTime.apply(new Date(l))))

}
