/*
 * Shared ETL aliases: records are Mongo documents, a Flow is a function between observable
 * streams, and the Flow object builds identity or per-element mapping flows.
 */
package ambience

import io.circe.Json
import monix.reactive.{Observable, Observer}
import org.mongodb.scala.bson.collection.immutable.Document

package object etl {
  type ETLRecord  = Document
  val  ETLRecord  = Document

  type Flow[A, B] = Observable[A] => Observable[B]

  type BsonObservable = Observable[ETLRecord]
  type BsonObserver   = Observer[ETLRecord]
  type BsonFlow       = Flow[Document, Document]

  val EmptyJsonObject: Json = Json.fromFields(Nil)
  val EmptyJsonArray : Json = Json.fromValues(Nil)

  object Flow {
    def empty[T]: Flow[T, T] = t => t
    def bsonEmpty: Flow[ETLRecord, ETLRecord] = empty[ETLRecord]
    /**
     * Applies ab to each element; empty instead passes the stream through unchanged.
     */
    def lift[A, B](ab: A => B): Flow[A, B] = from => from.map(ab)
  }
}
