/*
 * Renders BSON documents as relaxed extended JSON strings, indented through apply or on one line
 * through noSpaces, using two settings built once and shared.
 */
package ambience.etl

import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonDocument

/** Extract: Transform BSON to a JSON string in a reasonable way */
object BsonToJsonString:

  /**
   * Relaxed mode writes numbers as plain JSON rather than typed wrappers.
   */
  val settings: JsonWriterSettings = JsonWriterSettings.builder()
    .outputMode(JsonMode.RELAXED)
    .indent(true)
    .build()

  val noSpacesSettings: JsonWriterSettings = JsonWriterSettings.builder()
    .outputMode(JsonMode.RELAXED)
    .indent(false)
    .build()

  def apply(doc: Document): String = doc.toJson(settings)

  def noSpaces(doc: Document): String = doc.toJson(noSpacesSettings)

  def apply(doc: BsonDocument): String = doc.toJson(settings)
