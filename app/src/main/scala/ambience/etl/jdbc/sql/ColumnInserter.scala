/*
 * Binds the fields of an ETLRecord to the parameters of a JDBC PreparedStatement, with one
 * inserter per column. apply reads the field named like the column and drops a BSON null. It then
 * passes the value to the subclass's set, which converts it with the shared number, text or millis
 * helpers and calls the matching setter. When set gives None, the parameter gets setNull with the
 * column's type instead, so every apply call binds its idx one way or the other. Inserters can
 * share one statement because each writes only its own idx.
 */
package ambience.etl.jdbc.sql

import java.sql.{Date, PreparedStatement, Time, Timestamp}
import java.time.{LocalDate, LocalTime}

import ambience.etl.ETLRecord
import org.bson._

import scala.util.Try

/**
 * Binds one field of a record, the one named like the column, to one parameter of a statement.
 * A missing or null field, or a value that does not fit the column's type, binds SQL NULL.
 */
trait ColumnInserter extends (ETLRecord => Unit) {
  /**
   * The statement whose parameter this inserter binds; apply and set touch only the parameter at
   * idx.
   */
  def ps: PreparedStatement
  /** the column's java.sql.Types value */
  def dataType: Int
  /** the parameter's index, from 1 */
  def idx: Int
  /**
   * The record field to read; apply looks it up by this name as it stands.
   */
  def name: String

  /** Binds the value, or gives None if it does not fit. */
  def set(value: BsonValue): Option[Unit]

  /**
   * A present field holding BSON null is filtered out before set, so it takes the same setNull
   * path as an absent field or an unfit value; e.g. age = "x" on an IntInserter: number fails to
   * parse, set gives None, setNull(idx, dataType).
   */
  def apply(doc: ETLRecord): Unit =
    doc.get[BsonValue](name).filterNot(_.isNull).flatMap(set) match {
      case Some(_) => ()
      case None    => ps.setNull(idx, dataType)
    }

  override def toString: String = s"${getClass.getSimpleName}($idx: $name)"
}

object ColumnInserter {
  /**
   * Widens the numeric BSON types to java BigDecimal. Strings are trimmed and parsed, so " 12.5 "
   * gives 12.5. Booleans become 1 or 0. BigDecimal.valueOf rejects NaN and infinite doubles, so
   * those give None.
   */
  def number(v: BsonValue): Option[java.math.BigDecimal] = v match {
    case n: BsonInt32      => Some(java.math.BigDecimal.valueOf(n.getValue.toLong))
    case n: BsonInt64      => Some(java.math.BigDecimal.valueOf(n.getValue))
    case n: BsonDouble     => Try(java.math.BigDecimal.valueOf(n.getValue)).toOption
    // bigDecimalValue throws for NaN and infinite Decimal128 values; the Try turns that into None.
    case n: BsonDecimal128 => Try(n.getValue.bigDecimalValue).toOption
    case s: BsonString     => Try(new java.math.BigDecimal(s.getValue.trim)).toOption
    case b: BsonBoolean    => Some(if (b.getValue) java.math.BigDecimal.ONE else java.math.BigDecimal.ZERO)
    case _                 => None
  }

  /**
   * Renders scalars with their Java toString, ObjectIds as hex, date-times as ISO-8601 UTC
   * instants (0 gives 1970-01-01T00:00:00Z) and sub-documents as JSON; arrays, binaries and other
   * types give None.
   */
  def text(v: BsonValue): Option[String] = v match {
    case s: BsonString     => Some(s.getValue)
    case n: BsonInt32      => Some(n.getValue.toString)
    case n: BsonInt64      => Some(n.getValue.toString)
    case n: BsonDouble     => Some(n.getValue.toString)
    case n: BsonDecimal128 => Some(n.getValue.toString)
    case b: BsonBoolean    => Some(b.getValue.toString)
    case o: BsonObjectId   => Some(o.getValue.toHexString)
    case d: BsonDateTime   => Some(java.time.Instant.ofEpochMilli(d.getValue).toString)
    case d: BsonDocument   => Some(d.toJson)
    case _                 => None
  }

  /**
   * Epoch milliseconds: BsonTimestamp's getTime is in seconds, hence the factor 1000 (1700000000
   * becomes 1700000000000); an Int64 is taken as milliseconds already, while Int32, doubles and
   * strings give None.
   */
  def millis(v: BsonValue): Option[Long] = v match {
    case d: BsonDateTime  => Some(d.getValue)
    case t: BsonTimestamp => Some(t.getTime * 1000L)
    case n: BsonInt64     => Some(n.getValue)
    case _                => None
  }
}

import ColumnInserter._

final case class StringInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  def set(value: BsonValue): Option[Unit] = text(value).map(ps.setString(idx, _))
}

final case class CharInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  def set(value: BsonValue): Option[Unit] = text(value).map(ps.setString(idx, _))
}

final case class BooleanInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  /**
   * Strings must read true or false after trimming, in any case, so "yes" binds NULL; other values
   * go through number and are true when non-zero, so 0.0 binds false and 2 binds true.
   */
  def set(value: BsonValue): Option[Unit] = (value match {
    case b: BsonBoolean => Some(b.getValue)
    case s: BsonString  => s.getValue.trim.toLowerCase match {
      case "true"  => Some(true)
      case "false" => Some(false)
      case _       => None
    }
    case other => number(other).map(_.signum != 0)
  }).map(ps.setBoolean(idx, _))
}

final case class ByteInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  /**
   * byteValueExact throws instead of truncating, so 300 or 1.5 binds NULL while 2.0 binds 2; the
   * same holds for the short, int and long inserters below.
   */
  def set(value: BsonValue): Option[Unit] = number(value).flatMap(n => Try(n.byteValueExact).toOption).map(ps.setByte(idx, _))
}

final case class ShortInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  def set(value: BsonValue): Option[Unit] = number(value).flatMap(n => Try(n.shortValueExact).toOption).map(ps.setShort(idx, _))
}

final case class IntInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  def set(value: BsonValue): Option[Unit] = number(value).flatMap(n => Try(n.intValueExact).toOption).map(ps.setInt(idx, _))
}

final case class LongInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  def set(value: BsonValue): Option[Unit] = number(value).flatMap(n => Try(n.longValueExact).toOption).map(ps.setLong(idx, _))
}

final case class DoubleInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  /**
   * Every input number accepts, strings and booleans included, arrives here; doubleValue rounds
   * long or decimal values to the nearest double.
   */
  def set(value: BsonValue): Option[Unit] = number(value).map(n => ps.setDouble(idx, n.doubleValue))
}

final case class DecimalInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  def set(value: BsonValue): Option[Unit] = number(value).map(ps.setBigDecimal(idx, _))
}

final case class BlobInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  def set(value: BsonValue): Option[Unit] = value match {
    // A string is bound as its UTF-8 bytes, so "é" becomes two bytes.
    case b: BsonBinary => Some(ps.setBytes(idx, b.getData))
    case s: BsonString => Some(ps.setBytes(idx, s.getValue.getBytes("UTF-8")))
    case _             => None
  }
}

final case class DateInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  def set(value: BsonValue): Option[Unit] = (value match {
    // Strings must be ISO local dates (yyyy-MM-dd) after trimming; other values go through millis.
    case s: BsonString => Try(Date.valueOf(LocalDate.parse(s.getValue.trim))).toOption
    case other         => millis(other).map(new Date(_))
  }).map(ps.setDate(idx, _))
}

final case class TimeInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  def set(value: BsonValue): Option[Unit] = (value match {
    // Strings must be ISO local times such as 14:30 or 14:30:15; Time.valueOf(LocalTime) drops any
    // fraction of a second.
    case s: BsonString => Try(Time.valueOf(LocalTime.parse(s.getValue.trim))).toOption
    case other         => millis(other).map(new Time(_))
  }).map(ps.setTime(idx, _))
}

final case class TimestampInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  def set(value: BsonValue): Option[Unit] = (value match {
    // Instant.parse needs a zone designator such as a trailing Z, so a local date-time string
    // without one binds NULL.
    case s: BsonString => Try(Timestamp.from(java.time.Instant.parse(s.getValue.trim))).toOption
    case other         => millis(other).map(new Timestamp(_))
  }).map(ps.setTimestamp(idx, _))
}

/** A column of a type with no inserter of its own: the value as text, numbers as numbers, else NULL. */
final case class UnknownInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {
  /**
   * Numbers go to setObject as BigDecimal, binaries as bytes, and anything else text can render
   * (booleans, ObjectIds, date-times, sub-documents) as a String; other types bind NULL.
   */
  def set(value: BsonValue): Option[Unit] = value match {
    case _: BsonInt32 | _: BsonInt64 | _: BsonDouble | _: BsonDecimal128 => number(value).map(ps.setObject(idx, _))
    case b: BsonBinary => Some(ps.setBytes(idx, b.getData))
    case other         => text(other).map(ps.setObject(idx, _))
  }
}
