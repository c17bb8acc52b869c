/*
 * Converts between BSON values and Scala string collections, builds "_id" equality filters, and
 * stamps documents with a broken-down timestamp. The conversions come in pairs (toSet/toBsonSet,
 * toArray/toBsonArray, toMap/toBsonMap), and each reader reads back what its partner writes when
 * every element is a string. The index, bulk-write and upsert options are built once and shared by
 * callers.
 */
package com.alvator.mongodb

import java.time.{Instant, LocalDateTime, ZoneId}
import java.time.temporal.ChronoField

import com.mongodb.client.model.{BulkWriteOptions, IndexOptions, UpdateOptions}
import org.bson.{BsonArray, BsonDateTime, BsonDocument, BsonInt32, BsonObjectId, BsonString, BsonValue}
import org.bson.conversions.Bson
import org.bson.types.ObjectId

import org.mongodb.scala.model.Filters

import scala.jdk.CollectionConverters._

object DBUtils {
  val IndexUnique = new IndexOptions().unique(true)
  val BulkUnordered: BulkWriteOptions = new BulkWriteOptions().ordered(false)
  val BulkOrdered: BulkWriteOptions = new BulkWriteOptions().ordered(true)
  val Upsert: UpdateOptions = new UpdateOptions().upsert(true)
  /**
   * An empty document, which as a filter matches every document.
   */
  val All = new org.mongodb.scala.bson.collection.immutable.Document(new BsonDocument())

  /**
   * Duplicate strings collapse into one, and a non-array value or a non-string element makes the
   * BSON accessor throw.
   */
  def toSet(doc: BsonValue): Set[String] = {
    doc.asArray().getValues.asScala.map(v => v.asString().getValue).toSet
  }

  def toBsonSet(set: Set[String]): BsonValue = {
    val bv = new BsonArray()
    set.foreach(g => bv.add(new BsonString(g)))
    bv
  }

  def toArray(doc: BsonValue): Seq[String] = {
    doc.asArray().getValues.asScala.map(v => v.asString().getValue).toSeq
  }

  def toArray[T](doc: BsonValue, fn: BsonValue => T): Seq[T] = {
    doc.asArray().getValues.asScala.map(fn).toSeq
  }

  def toBsonArray(seq: Seq[String]): BsonValue = {
    val bv = new BsonArray()
    seq.foreach(g => bv.add(new BsonString(g)))
    bv
  }

  def toBsonArray[T](seq: Seq[T], fn: T => BsonValue): BsonValue = {
    val bv = new BsonArray()
    seq.foreach(t => bv.add(fn(t)))
    bv
  }

  /**
   * Every field value must be a string, otherwise asString throws.
   */
  def toMap(doc: BsonValue): Map[String, String] = {
    doc.asDocument().entrySet().asScala.map(pair => {
      pair.getKey -> pair.getValue.asString().getValue
    }).toMap
  }

  def toBsonMap(map: Map[String, String]): BsonDocument = {
    val extras = new BsonDocument()
    map.foreach(f => {
      extras.append(f._1, new BsonString(f._2))
    })
    extras
  }

  def whereId(name: String): Bson = {
    whereId(new BsonString(name))
  }

  /**
   * The name must be a valid hex ObjectId string or the ObjectId constructor throws, while
   * whereId(String) matches a plain string _id instead.
   */
  def whereObjectId(name: String): Bson = {
    whereId(new BsonObjectId(new ObjectId(name)))
  }

  def whereId(bson: BsonValue): Bson = {
    Filters.eq("_id", bson)
  }

  // Adds a "when" sub-document holding the timestamp and its local date/time parts
  def appendTimestamp(doc: BsonDocument, ts: Long): Unit = {
    val when = new BsonDocument()
    when.append("timestamp", new BsonDateTime(ts))
    val inst = Instant.ofEpochMilli(ts)
    // The date and time parts use the JVM's default zone, but "timestamp" stays an absolute
    // instant: for ts = 0 under UTC this gives date "1970-01-01", time "00:00:00.000" and
    // dayOfWeek 4, since java.time counts Monday as 1.
    val ldt = LocalDateTime.ofInstant(inst, ZoneId.systemDefault())
    when.append("date", new BsonString(s"${ldt.getYear}-${pad2(ldt.getMonthValue)}-${pad2(ldt.getDayOfMonth)}"))
    val ms = ldt.get(ChronoField.MILLI_OF_SECOND)
    when.append("time", new BsonString(s"${pad2(ldt.getHour)}:${pad2(ldt.getMinute)}:${pad2(ldt.getSecond)}.${pad3(ms)}"))
    when.append("year", new BsonInt32(ldt.getYear))
    when.append("month", new BsonInt32(ldt.getMonthValue))
    when.append("day", new BsonInt32(ldt.getDayOfMonth))
    when.append("dayOfYear", new BsonInt32(ldt.getDayOfYear))
    when.append("dayOfWeek", new BsonInt32(ldt.getDayOfWeek.getValue))
    when.append("hour", new BsonInt32(ldt.getHour))
    when.append("minute", new BsonInt32(ldt.getMinute))
    when.append("second", new BsonInt32(ldt.getSecond))
    doc.append("when", when)
  }

  def pad2(n: Int): String = if (n < 10) "0" + n else String.valueOf(n)

  /**
   * Zero-pads milliseconds to three digits, so 5 gives "005" and 42 gives "042".
   */
  def pad3(n: Int): String = if (n < 10) "00" + n else if (n < 100) "0" + n else String.valueOf(n)
}
