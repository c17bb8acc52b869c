/*
 * Converts imported BSON documents so that each field named in the import schema carries the
 * schema's declared data type, then stamps an audit "_metadata" field and optionally drops "_id".
 * The class's transform folds over the schema fields and picks a convertX method by the value's
 * BSON type. Each converter returns either the converted value or the original value unchanged
 * when no conversion applies or parsing fails. The companion's noTransform does only the metadata
 * and id steps, with no type conversion.
 */
package ambience.ie.importdata

import java.time.OffsetDateTime

import ambience.importdata.ImportModel.ItemImportSettings
import ambience.module.UserDB.User
import com.alvator.coredata.Data
import com.alvator.coredata.Data.BooleanType
import com.alvator.coredata.Data.DecimalType
import com.alvator.coredata.Data.DoubleType
import com.alvator.coredata.Data.Int32Type
import com.alvator.coredata.Data.Int64Type
import com.alvator.coredata.Data.StringType
import com.alvator.coredata.Data.TimestampType
import com.alvator.mongodb.BsonUtils.timestampAsString
import org.bson.BsonTimestamp
import org.bson.BsonType.BOOLEAN
import org.bson.BsonType.DATE_TIME
import org.bson.BsonType.DECIMAL128
import org.bson.BsonType.DOUBLE
import org.bson.BsonType.INT32
import org.bson.BsonType.INT64
import org.bson.BsonType.STRING
import org.bson.BsonType.TIMESTAMP
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.BsonDecimal128
import org.mongodb.scala.bson.BsonDouble
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.BsonInt64
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Try

object DocumentTransformer {

  /**
   * Removes "_id" first when requested, then adds the same audit metadata that transform adds.
   */
  def noTransform(user: User, is: ItemImportSettings)(doc: Document): Document = {
    val d = stripIdField(is.stripIdField, doc)
    val metadata = AuditHelper.buildMetadata(user, is)
    d.updated("_metadata", metadata)
  }

  def stripIdField(strip: Boolean, doc: Document): Document  = if (strip) doc - "_id" else doc

}

class DocumentTransformer(user: User, is: ItemImportSettings) {

  // Converts each schema field present in the document to the field's declared data type
  def transform(doc: Document): Document = {
    // The metadata is built once per document, before any field is converted.
    val metadata = AuditHelper.buildMetadata(user, is)
    val updatedDoc = is.schema.fields.foldLeft(doc) {
      (d, f) => {
        val bsonDoc = d.toBsonDocument
        // A schema field missing from the document makes get return null, so the document passes
        // on unchanged and schemas may list fields a document lacks.
        Option(bsonDoc.get(f.name)) match {
          case Some(bv) =>
            val value = bv.getBsonType match {
              case STRING => convertString(f.dataType, bv.asString())
              case BOOLEAN => convertBoolean(f.dataType, bv.asBoolean())
              case INT32 => convertInt32(f.dataType, bv.asInt32())
              case INT64 => convertInt64(f.dataType, bv.asInt64())
              case DOUBLE => convertDouble(f.dataType, bv.asDouble())
              case DECIMAL128 => convertDecimal(f.dataType, bv.asDecimal128())
              case TIMESTAMP => convertTimestamp(f.dataType, bv.asTimestamp())
              case DATE_TIME => convertDatetime(f.dataType, bv.asDateTime())
              // BSON types with no converter, such as arrays or nested documents, keep their
              // value.
              case _ => bv
            }
            // Appending under an existing key overwrites that key's value, so the field keeps its
            // name with the new value.
            org.mongodb.scala.bson.collection.immutable.Document(bsonDoc.append(f.name, value))
          case None => d
        }
      }
    }.updated("_metadata", metadata)
    DocumentTransformer.stripIdField(is.stripIdField, updatedDoc)
  }

  /**
   * Strings are trimmed before parsing, and any failed parse keeps the original string: " 42 "
   * with Int32Type becomes 42, while "abc" stays a string.
   */
  def convertString(dt: Data.Type, bs: BsonString): BsonValue = dt match {
    case BooleanType => bs.getValue.trim.toBooleanOption.map(BsonBoolean(_)).getOrElse(bs)
    case Int32Type => bs.getValue.trim.toIntOption.map(BsonInt32(_)).getOrElse(bs)
    case Int64Type =>
      (bs.getValue.trim.toLongOption match {
        case Some(v) => Some(v)
        // A string that is not a plain long is tried as an ISO offset date-time, giving epoch
        // seconds: "1970-01-01T00:01:00Z" becomes 60. This fallback parses the untrimmed value.
        case None => toLongFromDateTime(bs.getValue).toOption
      }).map(BsonInt64(_)).getOrElse(bs)
    case DoubleType => bs.getValue.trim.toDoubleOption.map(BsonDouble(_)).getOrElse(bs)
    case DecimalType => Try(BigDecimal(bs.getValue.trim)).toOption.map(BsonDecimal128(_)).getOrElse(bs)
    // An offset date-time is tried first and gives epoch milliseconds, then a plain long is taken
    // as milliseconds: "1970-01-01T00:00:01Z" becomes a date-time of 1000.
    case TimestampType =>
      (Try(OffsetDateTime.parse(bs.getValue.trim)).map(_.toInstant.toEpochMilli) orElse
          Try(bs.getValue.trim.toLong)).map(l => BsonDateTime(l)).getOrElse(bs)
    case _ => bs
  }

  def convertBoolean(dt: Data.Type, bs: BsonBoolean): BsonValue = dt match {
    case StringType => BsonString(bs.getValue.toString)
    case _ => bs
  }

  /**
   * These are widening conversions, so each listed target always succeeds.
   */
  def convertInt32(dt: Data.Type, bs: BsonInt32): BsonValue = dt match {
    case StringType => BsonString(bs.getValue.toString)
    case Int64Type => BsonInt64(bs.getValue.toLong)
    case DoubleType => BsonDouble(bs.getValue.toDouble)
    case DecimalType => BsonDecimal128(bs.getValue.toLong)
    case _ => bs
  }

  def convertInt64(dt: Data.Type, bs: BsonInt64): BsonValue = dt match {
    case StringType => BsonString(bs.getValue.toString)
    // toIntExact throws outside the Int range, so 3000000000 stays an Int64.
    case Int32Type => Try(Math.toIntExact(bs.getValue)).toOption.map(BsonInt32(_)).getOrElse(bs)
    case DoubleType => BsonDouble(bs.getValue.toDouble)
    case DecimalType => BsonDecimal128(bs.getValue)
    case TimestampType => BsonDateTime(bs.getValue)
    case _ => bs
  }

  def convertDouble(dt: Data.Type, bs: BsonDouble): BsonValue = dt match {
    case StringType => BsonString(bs.getValue.toString)
    // Scala's toInt truncates toward zero and clamps out-of-range values, so 2.9 becomes 2.
    case Int32Type => BsonInt32(bs.getValue.toInt)
    case Int64Type => BsonInt64(bs.getValue.toLong)
    case DecimalType => BsonDecimal128(bs.getValue)
    // toLongExact fails on fractions, so 1.5 stays a double while 1000.0 becomes a date-time of
    // 1000 milliseconds.
    case TimestampType => Try(BigDecimal(bs.getValue).toLongExact).toOption.map(l => BsonDateTime(l)).getOrElse(bs)
    case _ => bs
  }

  def convertDecimal(dt: Data.Type, bs: BsonDecimal128): BsonValue = dt match {
    case StringType => BsonString(bs.getValue.toString)
    case Int32Type => BsonInt32(bs.getValue.intValue())
    case Int64Type => BsonInt64(bs.getValue.longValue())
    case DoubleType => BsonDouble(bs.getValue.doubleValue())
    case _ => bs
  }

  def convertTimestamp(dt: Data.Type, bs: BsonTimestamp): BsonValue = dt match {
    case StringType => BsonString(timestampAsString(bs.getValue))
    // getValue is the packed 64-bit BSON timestamp, with seconds in the high 32 bits and the
    // increment in the low bits, and that packed value is what is stored.
    case Int64Type => BsonInt64(bs.getValue)
    case _ => bs
  }

  def convertDatetime(dt: Data.Type, bs: BsonDateTime): BsonValue = dt match {
    case StringType => BsonString(timestampAsString(bs.getValue))
    case Int64Type => BsonInt64(bs.getValue)
    case _ => bs
  }

  /**
   * Returns epoch seconds, unlike the TimestampType path, which yields milliseconds.
   */
  def toLongFromDateTime(value: String): Try[Long] = Try(OffsetDateTime.parse(value)).map(_.toEpochSecond)

}
