/*
 * Adds typed readers that return Option to both the driver's Scala Document and the Java
 * BsonDocument, through two implicit classes with the same methods. Each reader looks up one key
 * and matches on the runtime BSON type of the value. A missing key and a value of another type
 * both give None rather than throwing. Numeric readers widen narrower integer types, and the
 * string-list reader builds on the generic list reader.
 */
package com.alvator.bson

import scala.jdk.CollectionConverters._
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document

object RichBson {

  /**
   * Document.get already returns an Option, so each match works on it directly.
   */
  implicit class RichBson1(doc: Document) {

    def extractString(key: String): Option[String] =
      doc.get(key) match {
        case Some(s: BsonString) => Some(s.getValue)
        case _ => None
      }

    def extractObjectId(key: String): Option[String] =
      doc.get(key) match {
        // The id comes back in hex form, 24 characters for a 12-byte ObjectId.
        case Some(s: BsonObjectId) => Some(s.getValue.toHexString)
        case _ => None
      }

    def extractBoolean(key: String): Option[Boolean] =
      doc.get(key) match {
        case Some(i: BsonBoolean) => Some(i.getValue)
        case _ => None
      }

    /**
     * Only BsonInt32 matches, so a BsonInt64 holding a small number still gives None.
     */
    def extractInt(key: String): Option[Int] =
      doc.get(key) match {
        case Some(i: BsonInt32) => Some(i.getValue)
        case _ => None
      }

    /**
     * An Int32 field is widened, so 5 stored in either width gives Some(5L).
     */
    def extractLong(key: String): Option[Long] =
      doc.get(key) match {
        case Some(i: BsonInt32) => Some(i.getValue)
        case Some(i: BsonInt64) => Some(i.getValue)
        case _ => None
      }

    /**
     * Int64 values beyond 2^53 may lose precision when converted to Double.
     */
    def extractDouble(key: String): Option[Double] =
      doc.get(key) match {
        case Some(i: BsonInt32) => Some(i.getValue.toDouble)
        case Some(i: BsonInt64) => Some(i.getValue.toDouble)
        case Some(i: BsonDouble) => Some(i.getValue)
        case _ => None
      }

    def extractList(key: String): Option[List[BsonValue]] =
      doc.get(key) match {
        case Some(a: BsonArray) => Some(a.getValues.asScala.toList)
        case _ => None
      }

    def extractStringList(key: String): Option[List[String]] = {
      // Elements of other types are dropped, so ["a", 1, "b"] gives Some(List("a", "b")), while a
      // missing key or a non-array value gives None.
      extractList(key).map(_.flatMap {
        case s: BsonString => Some(s.getValue)
        case _ => None
      })
    }
  }

  /**
   * BsonDocument.get returns null for an absent key, so each reader wraps the lookup in Option
   * before matching.
   */
  implicit class RichBson2(doc: BsonDocument) {

    def extractString(key: String): Option[String] =
      Option(doc.get(key)) match {
        case Some(s: BsonString) => Some(s.getValue)
        case _ => None
      }

    def extractObjectId(key: String): Option[String] =
      Option(doc.get(key)) match {
        case Some(s: BsonObjectId) => Some(s.getValue.toHexString)
        case _ => None
      }

    def extractBoolean(key: String): Option[Boolean] =
      Option(doc.get(key)) match {
        case Some(i: BsonBoolean) => Some(i.getValue)
        case _ => None
      }

    def extractInt(key: String): Option[Int] =
      Option(doc.get(key)) match {
        case Some(i: BsonInt32) => Some(i.getValue)
        case _ => None
      }

    def extractLong(key: String): Option[Long] =
      Option(doc.get(key)) match {
        case Some(i: BsonInt32) => Some(i.getValue)
        case Some(i: BsonInt64) => Some(i.getValue)
        case _ => None
      }

    def extractDouble(key: String): Option[Double] =
      Option(doc.get(key)) match {
        case Some(i: BsonInt32) => Some(i.getValue.toDouble)
        case Some(i: BsonInt64) => Some(i.getValue.toDouble)
        case Some(i: BsonDouble) => Some(i.getValue)
        case _ => None
      }

    def extractList(key: String): Option[List[BsonValue]] = {
      Option(doc.get(key)) match {
        case Some(a: BsonArray) => Some(a.getValues.asScala.toList)
        case _ => None
      }
    }

    def extractStringList(key: String): Option[List[String]] = {
      extractList(key).map(_.flatMap {
        case s: BsonString => Some(s.getValue)
        case _ => None
      })
    }
  }
}
