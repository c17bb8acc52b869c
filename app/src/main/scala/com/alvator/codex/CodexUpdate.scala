/*
 * Models document updates as pure functions that turn one BSON Document into a new one, worked out
 * in memory rather than by the server. Each case class reads a field with get, computes a
 * replacement, and writes it back with put or drops it with remove, all taken from BsonETL.
 * Combine chains updates left to right, so later steps see earlier results. The array updates,
 * like Inc, return the document as it was when the field holds a value of the wrong type.
 */
package com.alvator.codex

import com.alvator.mongodb.BsonETL._
import org.bson.{BsonInt32 => JBsonInt32, BsonInt64 => JBsonInt64, BsonArray => JBsonArray}
import org.mongodb.scala.bson.{BsonArray, BsonInt32, BsonInt64, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._
import scala.collection.mutable

sealed trait CodexUpdate {
  def update(doc : Document) : Document
}

object CodexUpdate {

  /**
   * position is the index where PushEach inserts its values; slice keeps only that many leading
   * elements of the result.
   */
  final case class PushOptions(position : Option[Int] = None,
                               slice    : Option[Int] = None)

  final case class Combine(updates : CodexUpdate*) extends CodexUpdate {
    override def update(doc : Document): Document =
      updates.foldLeft(doc) { (in, up) => up.update(in) }
  }

  final case class Set(key : String, value: BsonValue) extends CodexUpdate {
    override def update(doc : Document): Document = put(doc, key, value)
  }

  final case class Unset(key : String) extends CodexUpdate {
    override def update(doc : Document): Document =
      remove(doc, key)
  }

  final case class Inc(key : String, amount: Int) extends CodexUpdate {
    override def update(doc : Document): Document = {
      val optUpdate = get(doc, key) match {
        // Int32 addition wraps on overflow, while Int64 fields widen amount first, e.g. Int64 5
        // with amount 3 gives 8; a missing or non-integer field leaves doc unchanged.
        case Some(n : JBsonInt32) => Some(BsonInt32(n.intValue + amount))
        case Some(n : JBsonInt64) => Some(BsonInt64(n.longValue + amount.toLong))
        case _ => None
      }
      optUpdate.map(newValue => put(doc, key, newValue)).getOrElse(doc)
    }
  }

  final case class Rename(from : String, to : String) extends CodexUpdate {
    override def update(doc: Document): Document =
      // A missing from leaves doc unchanged, and removing before putting keeps the value when from
      // equals to.
      get(doc, from).map { v => put(remove(doc, from), to, v) }.getOrElse(doc)
  }

  final case class Pull(key : String, value: BsonValue) extends CodexUpdate {
    override def update(doc : Document): Document =
      get(doc, key) match {
        case Some(ja : JBsonArray) =>
          // Drops every element equal to value, not just the first.
          val newArray = ja.getValues.asScala.filterNot(_ == value)
          put(doc, key, BsonArray.fromIterable(newArray))
        case _ => doc
      }
  }

  final case class Push(key : String, value: BsonValue) extends CodexUpdate {
    override def update(doc : Document): Document = {
      get(doc, key) match {
        case Some(ja : JBsonArray) =>
          val newArray = ja.getValues.asScala :+ value
          put(doc, key, BsonArray.fromIterable(newArray))
        // A missing key starts a one-element array.
        case None => put(doc, key, BsonArray.fromIterable(List(value)))
        case _ => doc
      }
    }
  }

  final case class PushEach(key: String, options: PushOptions, values: BsonValue*) extends CodexUpdate {
    override def update(doc : Document): Document = {
      get(doc, key) match {
        case Some(ja : JBsonArray) =>
          val base      = ja.getValues.asScala
          // patch inserts without replacing anything: base [a, b], position 1, values [x] gives
          // [a, x, b], and slice 2 then trims it to [a, x].
          val newArray1 = options.position.map { pos =>
              base.patch(pos, values, 0)
            }.getOrElse(base ++ values)
          val newArray2 = options.slice.map { len =>
              newArray1.take(len)
            }.getOrElse(newArray1)
          put(doc, key, BsonArray.fromIterable(newArray2))
        // With no existing array, position is ignored and only slice applies.
        case None =>
          val newArray = options.slice.map { len =>
            values.take(len)
          }.getOrElse(values)
          put(doc, key, BsonArray.fromIterable(newArray))
        case _ => doc
      }
    }
  }

  final case class AddToSet(key: String, value: BsonValue) extends CodexUpdate {
    override def update(doc : Document): Document =
      get(doc, key) match {
        case Some(ja : JBsonArray) =>
          val newArray = addIfNotPresent(ja.getValues.asScala, value)
          put(doc, key, BsonArray.fromIterable(newArray))
        case None => put(doc, key, BsonArray.fromIterable(List(value)))
        case _ => doc
      }

    def addIfNotPresent(values : mutable.Buffer[BsonValue], v: BsonValue) : mutable.Buffer[BsonValue] =
      // Elements already duplicated in the array stay as they are.
      if (values.contains(v)) values else values :+ v

  }

  final case class AddEachToSet(key: String, values: BsonValue*) extends CodexUpdate {
    override def update(doc : Document): Document =
      get(doc, key) match {
        case Some(ja : JBsonArray) =>
          val base = ja.getValues.asScala
          // Each check sees values added earlier in the fold, so repeats within values are added
          // once, e.g. x, x on a missing key gives [x].
          val newArray = values.foldLeft(base){ (b, v) => addIfNotPresent(b, v) }
          put(doc, key, BsonArray.fromIterable(newArray))
        case None =>
          val buffer : mutable.Buffer[BsonValue] = new mutable.ListBuffer[BsonValue]()
          val newArray = values.foldLeft(buffer){ (b, v) => addIfNotPresent(b, v) }
          put(doc, key, BsonArray.fromIterable(newArray))
        case _ => doc
      }
    def addIfNotPresent(vs : mutable.Buffer[BsonValue], v : BsonValue) : mutable.Buffer[BsonValue] =
      if (vs.contains(v)) vs else vs :+ v
  }

  final case class CurrentTimestamp(key: String) extends CodexUpdate {
    override def update(doc : Document): Document =
    // Stores wall-clock milliseconds since the epoch as a BSON date.
    put(doc, key, org.mongodb.scala.bson.BsonDateTime(System.currentTimeMillis))
  }

}
