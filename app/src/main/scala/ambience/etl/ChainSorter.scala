/*
 * Reorders the entries of a top-level "chains" object by key, for both BSON documents and circe
 * JSON. A document without a "chains" subdocument is returned unchanged.
 */
package ambience
package etl

import com.alvator.json.JsonLens
import io.circe.{Json, JsonObject}
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document

object ChainSorter {
  def apply(doc: Document): Document = {
    doc.get[BsonDocument]("chains").map { chains =>
      // Keys sort as plain strings, so "b", "a10", "a2" become "a10", "a2", "b".
      val sortedChains = Document(chains).toMap.toList.sortBy(_._1)
      doc.updated("chains" -> BsonDocument(sortedChains))
    }.getOrElse(doc)
  }

  def apply(json: Json): Json = {
    val chainsLens = JsonLens.root.chains.obj
    chainsLens.modify(o => sortChains(o))(json)
  }

  def sortChains(obj: JsonObject): JsonObject = JsonObject.fromIterable(obj.toVector.sortBy(_._1))
}
