/*
 * Builds new MongoDB documents from a JSON template, with one output document for each template
 * object. Values are derived from a source record. A string starting with "$" is read as a dotted
 * path into the source, and "$$" escapes a literal "$". Other scalars convert straight to BSON,
 * while arrays and objects recurse through derive. A path that cannot be resolved yields BSON
 * null.
 */
package ambience.etl

import io.circe.{Json, JsonObject}
import org.bson.{BsonNull, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDocument, BsonInt32, BsonNumber, BsonString}

import scala.jdk.CollectionConverters._

object JsonRestructure {

  val BsonNULL: BsonNull = BsonNull.VALUE

  def apply(spec: Json, bson: Document): List[Document] = {
    val doc = bson.toBsonDocument

    // An object spec gives one document and an array spec gives one per object element, dropping
    // any non-object elements; any other spec gives an empty list.
    val objs = spec.asObject.map(Vector(_)).getOrElse(
      spec.asArray.map(y => y.flatMap(_.asObject)).getOrElse(Vector.empty[JsonObject]))

    objs.map(obj => applyObject(doc, obj)).toList
  }

  private def applyObject(doc: BsonDocument, obj: JsonObject): Document = {
    val newObj = obj.toMap.view.mapValues(j => derive(doc, j)).toMap
    Document(BsonDocument(newObj))
  }

  def derive(bson: BsonDocument, spec: Json): BsonValue = {
    def deriveArray(arr: Vector[Json]): BsonArray =
      BsonArray.fromIterable(arr.map(j => derive(bson, j)))

    def deriveObject(obj: JsonObject): BsonDocument =
      BsonDocument(obj.toMap.view.mapValues(j => derive(bson, j)))

    spec.fold(
      BsonNULL,
      b => BsonBoolean(b),
      n => n.toInt.map(BsonInt32(_)).getOrElse(BsonNumber(n.toDouble)),
      s => substitute(bson, s),
      v => deriveArray(v),
      o => deriveObject(o))
  }

  def substitute(bson: Document, str: String): BsonValue =
    substitute(bson.toBsonDocument, str)

  def substitute(bson: BsonDocument, str: String): BsonValue =
    // Examples: "$$price" gives the literal "$price", "$a.b" looks up field b inside a, and
    // "plain" passes through unchanged.
    if(str.startsWith("$$")) BsonString(str.substring(1)) else
    // Empty segments are dropped, so "$a..b" acts like "$a.b" and a bare "$" returns the whole
    // source document.
    if(str.startsWith("$")) lookup(bson, str.stripPrefix("$").split('.').filter(_.nonEmpty).toList) else
      BsonString(str)

  /**
   * Documents are stepped into by key and arrays by numeric index, so "items.0.name" works; a
   * missing key, a bad index or a step into a scalar gives BsonNULL.
   */
  def lookup(bson: BsonValue, steps: List[String]): BsonValue = steps match {
    case Nil => bson
    case head :: tail =>
      if(bson.isDocument)
        lookup(Option(bson.asDocument().get(head)).getOrElse(BsonNULL), tail) else
      if(bson.isArray)
        lookup(head.toIntOption.flatMap(idx => arrayAt(bson, idx)).getOrElse(BsonNULL), tail)
      else BsonNULL
  }

  private def arrayAt(bson: BsonValue, idx: Int): Option[BsonValue] = {
    val arr = bson.asArray().getValues
    // lift returns None for a negative or out-of-range index rather than throwing.
    arr.asScala.lift(idx).map(v => v: BsonValue)
  }

}
