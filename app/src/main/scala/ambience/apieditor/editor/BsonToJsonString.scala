/*
 * Renders BSON documents as indented, relaxed-mode extended JSON strings, with one shared settings
 * instance serving both document types.
 */
package ambience.apieditor.editor

import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document

object BsonToJsonString {

  val settings: JsonWriterSettings = JsonWriterSettings.builder()
    .outputMode(JsonMode.RELAXED)
    .indent(true).build()

  def apply(doc: Document): String = doc.toJson(settings)
  def apply(doc: BsonDocument): String = doc.toJson(settings)
}
