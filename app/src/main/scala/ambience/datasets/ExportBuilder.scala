/*
 * Declares a builder that collects documents and emits byte chunks with a content type, plus a
 * BSON-to-text helper.
 */
package ambience.datasets

import com.alvator.mongodb.BsonUtils._
import monix.reactive.Observable
import org.bson.{BsonArray, BsonBinary, BsonDocument, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

trait ExportBuilder {
  def contentType: String
  def add(doc: Document): Unit
  def buildSource(): Observable[Array[Byte]]
}

object ExportBuilder {

  def format(bv: BsonValue): String = {
    bv match {
      // Nested documents, arrays and binary values render as empty strings.
      case _: BsonDocument => ""
      case _: BsonArray   => ""
      case _: BsonBinary  => ""
      case  _             => asString(bv)
    }
  }

}
