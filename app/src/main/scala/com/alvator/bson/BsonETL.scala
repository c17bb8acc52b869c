/*
 * Reads, writes and deletes values inside nested BSON documents by dot-separated path, and merges
 * documents recursively. The String overloads split the path on dots. They hand the segments to
 * the List overloads of get, put and remove, which recurse one level per segment. The typed
 * getters run get and keep the result only if it has the requested BSON class. Writes return new
 * immutable Documents, rebuilt at each level along the path.
 */
package com.alvator.bson

import scala.jdk.CollectionConverters.*

import org.bson.*

import org.mongodb.scala.bson.*
import org.mongodb.scala.bson.collection.immutable.Document
import org.bson.{BsonDocument, BsonInt32}

trait BsonETL:
  def get(doc: Document, field: String): Option[BsonValue] =
    get(doc.toBsonDocument, field.split("\\.").toList)

  def getString(doc: Document, field: String): Option[BsonString] =
    // A value of a different type is reported as None, the same as a missing field, so callers
    // cannot tell the two apart.
    get(doc, field) match
      case Some(bs: BsonString) => Some(bs)
      case _                    => None

  def getStringList(doc: Document, field: String): Option[List[BsonString]] =
    get(doc, field) match
      // Non-string elements are dropped silently, so an array holding none gives Some(Nil), not
      // None.
      case Some(ba: BsonArray) =>
        Some(
          ba.getValues.asScala
            .collect({ case bs: BsonString =>
              bs
            })
            .toList
        )
      case _ => None

  def getBytes(doc: Document, field: String): Option[BsonBinary] =
    get(doc, field) match
      case Some(bs: BsonBinary) => Some(bs)
      case _                    => None

  def getInt32(doc: Document, field: String): Option[BsonInt32] =
    get(doc, field) match
      case Some(bs: BsonInt32) => Some(bs)
      case _                   => None

  def getInt64(doc: Document, field: String): Option[BsonInt64] =
    get(doc, field) match
      case Some(bs: BsonInt64) => Some(bs)
      case _                   => None

  def getDouble(doc: Document, field: String): Option[BsonDouble] =
    get(doc, field) match
      case Some(bd: BsonDouble) => Some(bd)
      case _                    => None

  def getDecimal(doc: Document, field: String): Option[BsonDecimal128] =
    get(doc, field) match
      case Some(bd: BsonDecimal128) => Some(bd)
      case _                        => None

  def getArray(doc: Document, field: String): Option[BsonArray] =
    get(doc, field) match
      case Some(ba: BsonArray) => Some(ba)
      case _                   => None

  def getDocument(doc: Document, field: String): Option[BsonDocument] =
    get(doc, field) match
      case Some(bd: BsonDocument) => Some(bd)
      case _                      => None

  def getDateTime(doc: Document, field: String): Option[BsonDateTime] =
    get(doc, field) match
      case Some(bs: BsonDateTime) => Some(bs)
      case _                      => None

  def getBoolean(doc: Document, field: String): Option[BsonBoolean] =
    get(doc, field) match
      case Some(bs: BsonBoolean) => Some(bs)
      case _                     => None

  def get(bson: BsonValue, field: List[String]): Option[BsonValue] =
    (bson, field) match
      case (_, Nil) =>
        Some(bson)
      // A final "length" segment on an array gives its element count, e.g. "tags.length" on tags
      // [a, b, c] gives BsonInt32(3).
      case (_, "length" :: Nil) if bson.isArray() =>
        Some(BsonInt32(bson.asArray.size))
      case (_, head :: tail) =>
        // descend only enters documents, so a segment applied to an array or a scalar ends the
        // lookup with None; array elements cannot be addressed.
        descend(bson, head).flatMap(get(_, tail))

  def put(doc: Document, field: String, value: BsonValue): Document =
    put(doc, field.split("\\.").toList, value)

  def put(doc: Document, field: List[String], value: BsonValue): Document =
    field match
      case Nil => doc
      case head :: Nil =>
        // Only the last segment passes through safeFieldName; intermediate segments are used as
        // given.
        doc.updated(safeFieldName(head) -> value)
      case head :: tail =>
        val child =
          // An absent parent is started as an empty document, so put("a.b", v) on {} gives {a: {b:
          // v}}.
          doc.get[BsonDocument](head).getOrElse(BsonDocument())
        doc.updated(head -> put(Document(child), tail, value))

  def remove(doc: Document, field: String): Document =
    remove(doc, field.split("\\.").toList)

  def remove(doc: Document, field: List[String]): Document =
    field match
      case Nil         => doc
      // Removing a key that is absent leaves the document as it was.
      case head :: Nil => doc - head
      case head :: tail =>
        doc
          .get[BsonDocument](head)
          .map(child => doc.updated(head -> remove(Document(child), tail)))
          .getOrElse(doc)

  def safeFieldName(part: String) =
    // Only a leading $ is rewritten, e.g. "$set" becomes "<dollar>set"; any later $ stays.
    if part.startsWith("$") then "<dollar>" + part.substring(1)
    else part

  def descend(bson: BsonValue, field: String): Option[BsonValue] =
    bson match
      // Option turns the null that BsonDocument.get returns for an absent key into None.
      case doc: BsonDocument => Option(doc.get(field))
      case _                 => None

  def descendDoc(doc: Document, name: String): Option[BsonDocument] =
    doc.get[BsonDocument](name)

  def deepMerge(a: Document, b: Document): Document =
    // Keys of b win over a, but documents present on both sides are merged recursively. For
    // example, {x: {p: 1, q: 2}} merged with {x: {q: 3}} gives {x: {p: 1, q: 3}}. Arrays and
    // scalars from b replace a's outright.
    a ++ b.iterator.map {
      case (s, c: BsonDocument) =>
        a.get[BsonDocument](s).map(na => s -> deepMerge(na, c)).getOrElse(s -> c)
      case (s, v) => s -> v
    }

  def deepMerge(a: BsonDocument, b: BsonDocument): BsonDocument =
    deepMerge(Document(a), Document(b)).toBsonDocument
end BsonETL

object BsonETL extends BsonETL
