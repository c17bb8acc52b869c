/*
 * Raises a record document to version 4.0 by rewriting only its version entry.
 */
package ambience.recordeditor.manager.version

import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson._

object Migration4 {

  val Version: String = "4.0"

  def apply(doc: Document): Document =
     doc.updated(
         "version" -> BsonString(Version)
       )
}
