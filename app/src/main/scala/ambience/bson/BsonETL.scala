/*
 * Reads, writes and removes values in ETLRecords addressed by dot-separated paths such as "a.b.c",
 * and merges records. Each path is split on "." into segments, and get walks nested BsonDocuments
 * one segment at a time. The typed getters keep the result only when it has the requested BSON
 * type. put and remove recurse down the same segments and store each rebuilt child back into its
 * parent with updated.
 */
package ambience.bson

import ambience.etl.ETLRecord
import org.bson._
import org.mongodb.scala.bson.BsonInt32

import scala.annotation.targetName

object BsonETL {
  def get(doc: ETLRecord, field: String): Option[BsonValue] =
    get(doc.toBsonDocument, field.split("\\.").toList)

  /**
   * Yields None both for a missing path and for a value of another BSON type; every typed getter
   * below follows this rule.
   */
  def getString(doc: ETLRecord, field: String): Option[BsonString] =
    get(doc, field) match {
      case Some(bs: BsonString) => Some(bs)
      case _ => None
    }

  def getBytes(doc: ETLRecord, field: String): Option[BsonBinary] =
    get(doc, field) match {
      case Some(bs: BsonBinary) => Some(bs)
      case _ => None
    }

  def getInt32(doc: ETLRecord, field: String): Option[BsonInt32] =
    get(doc, field) match {
      case Some(bs: BsonInt32) => Some(bs)
      case _ => None
    }

  def getInt64(doc: ETLRecord, field: String): Option[BsonInt64] =
    get(doc, field) match {
      case Some(bs: BsonInt64) => Some(bs)
      case _ => None
    }

  def getDouble(doc: ETLRecord, field: String): Option[BsonDouble] =
    get(doc, field) match {
      case Some(bd: BsonDouble) => Some(bd)
      case _ => None
    }

  def getDecimal(doc: ETLRecord, field: String): Option[BsonDecimal128] =
    get(doc, field) match {
      case Some(bd: BsonDecimal128) => Some(bd)
      case _ => None
    }

  def getArray(doc: ETLRecord, field: String): Option[BsonArray] =
    get(doc, field) match {
      case Some(ba: BsonArray) => Some(ba)
      case _ => None
    }

  def getDocument(doc: ETLRecord, field: String): Option[BsonDocument] =
    get(doc, field) match {
      case Some(bd: BsonDocument) => Some(bd)
      case _ => None
    }

  def getDateTime(doc: ETLRecord, field: String): Option[BsonDateTime] =
    get(doc, field) match {
      case Some(bs: BsonDateTime) => Some(bs)
      case _ => None
    }

  def getBoolean(doc: ETLRecord, field: String): Option[BsonBoolean] =
    get(doc, field) match {
      case Some(bs: BsonBoolean) => Some(bs)
      case _ => None
    }

  def get(bson: BsonValue, field: List[String]): Option[BsonValue] = {
    field match {
      case Nil => Some(bson)
      // A final "length" on an array gives its size, so "tags.length" with three tags yields
      // BsonInt32(3); on a document it is an ordinary key.
      case "length" :: Nil if bson.isArray =>
        Some(BsonInt32(bson.asArray().size()))
      case head :: tail =>
        // Every segment must land on a document, so array elements cannot be reached by index.
        descend(bson, head).flatMap(get(_, tail))
    }
  }

  /** `doc.put(field, value)`: the record with the field set, as put(doc, field, value). */
  extension (doc: ETLRecord)
    /**
     * The extension compiles to the same JVM signature as the three-argument put, so it needs a
     * distinct name.
     */
    @targetName("putField")
    def put(field: String, value: BsonValue): ETLRecord = BsonETL.put(doc, field, value)

  def put(doc: ETLRecord, field: String, value: BsonValue): ETLRecord = {
    put(doc, field.split("\\.").toList, value)
  }

  def put(doc: ETLRecord, field: List[String], value: BsonValue): ETLRecord = {
    field match {
      case Nil => doc
      // Only the last segment passes through safeFieldName; intermediate keys are stored as given.
      case head :: Nil => doc.updated(safeFieldName(head) -> value)
      case head :: tail =>
        // With no document under head, an empty one is started, so putting "a.b" on an empty
        // record builds a nested a.
        val child = doc.get[BsonDocument](head).getOrElse(new BsonDocument)
        doc.updated(head -> put(ETLRecord(child), tail, value))
    }
  }

  def remove(doc: ETLRecord, field: String): ETLRecord = {
    remove(doc, field.split("\\.").toList)
  }

  def remove(doc: ETLRecord, field: List[String]): ETLRecord = {
    field match {
      case Nil => doc
      case head :: Nil => doc.-(head)
      case head :: tail =>
        // If the intermediate document is absent, the record is returned unchanged.
        val optChild = doc.get[BsonDocument](head)
        optChild.map(child =>
          doc.updated(head -> remove(ETLRecord(child), tail))).
          getOrElse(doc)
    }
  }

  def safeFieldName(part: String): String =
    // Only a leading dollar is replaced: "$set" becomes "<dollar>set", while "a$b" stays as is.
    if (part.startsWith("$")) {
      "<dollar>" + part.substring(1)
    } else part

  def descend(bson: BsonValue, field: String): Option[BsonValue] =
    bson match {
      // Option turns the null that BsonDocument.get returns for a missing key into None.
      case doc: BsonDocument => Option(doc.get(field))
      case _ => None
    }

  def descendDoc(doc: ETLRecord, name: String): Option[BsonDocument] = {
    doc.get[BsonDocument](name)
  }

  /**
   * Returns a new document containing all entries of the second document
   * overlaid on the first, with the second doc's nested BsonDocuments merged
   * with and overlaid on the corresponding nested documents in the first.
   */
  def deepMerge(a: ETLRecord, b: ETLRecord): ETLRecord = {
    val nb = b.iterator.map {
      case (s, v: BsonDocument) =>
        a.get[BsonDocument](s).
          map(na => s -> deepMerge(na, v)).
          getOrElse(s -> v)
      case (s, v) => s -> v
    }

    // Keys from b win, so merging {x:{p:1,q:2},y:1} with {x:{q:3},y:2} gives {x:{p:1,q:3},y:2}.
    a ++ nb
  }

  def deepMerge(a: BsonDocument, b: BsonDocument): BsonDocument =
    deepMerge(ETLRecord(a), ETLRecord(b)).toBsonDocument
}
