/*
 * Renders BSON documents as indented, relaxed-mode extended JSON, and both overloads share one
 * settings value.
 */
package ambience.dataMixer.util

import org.mongodb.scala.bson.BsonDocument
import org.bson.json.JsonWriterSettings
import org.bson.json.JsonMode
import org.mongodb.scala.bson.collection.immutable.Document

/** Converter of BSON to extended JSON. */
object BsonToJsonString:

  /**
   * Relaxed mode writes numeric types as plain JSON numbers rather than canonical type wrappers.
   */
  val settings = JsonWriterSettings.builder
    .outputMode(JsonMode.RELAXED)
    .indent(true)
    .build

  def apply(doc: Document): String    = doc.toJson(settings)
  def apply(doc: BsonDocument): String = doc.toJson(settings)
