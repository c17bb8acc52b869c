/*
 * Converts MongoDB BSON documents to circe JSON by writing them as a JSON string and parsing that
 * string again. Relaxed mode gives plain JSON values where it can, while extended mode keeps type
 * wrappers. The list overloads gather the converted documents into one JSON array. JSON goes back
 * to BSON as compact text.
 */
package ambience
package util

import io.circe.parser.parse
import io.circe.Json
import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document
import scala.util.Try

/** Object-Notation document converter (bson <=> json). */
object ONConverter {

  val RelaxedJsonSettings: JsonWriterSettings =
    JsonWriterSettings.builder.outputMode(JsonMode.RELAXED).build
  val ExtendedJsonSettings: JsonWriterSettings =
    JsonWriterSettings.builder.outputMode(JsonMode.EXTENDED).build

  def bsonToRelaxedJson(doc: Document): Json =
    parse(doc.toJson(RelaxedJsonSettings)) match {
      case Right(json) => json
      // Unparseable output is thrown as an error, not returned as an Either.
      case Left(ex)    => throw new RuntimeException(s"Can't convert bson=>json: $ex")
    }

  def bsonToRelaxedJson(docs: List[Document]): Json =
    Json.fromValues(docs.map(bsonToRelaxedJson))

  def bsonToExtendedJson(doc: Document): Json =
    parse(doc.toJson(ExtendedJsonSettings)) match {
      case Right(json) => json
      case Left(ex)    => throw new RuntimeException(s"Can't convert bson=>json: $ex")
    }

  def bsonToExtendedJson(docs: List[Document]): Json =
    Json.fromValues(docs.map(bsonToExtendedJson))

  def jsonToBsonDocument(json: Json): Option[BsonDocument] =
    // Any exception from parsing the compact JSON text as a BSON document becomes None.
    Try(BsonDocument(json.noSpaces)).toOption
}
