/*
 * Pairs an optional before and after document and lazily derives a JSON value from them for
 * auditing.
 */
package ambience.recordeditor.audit

import ambience.recordeditor.audit.BsonExtractJson.toJson
import ambience.recordeditor.audit.JsonDelta.diff
import io.circe
import org.mongodb.scala.bson.collection.immutable.Document

final case class DiffPair(optFrom: Option[Document], optTo: Option[Document]) {

  /**
   * Both present gives a patch; with one side missing, the other document's plain JSON is
   * returned.
   */
  lazy val diffJson: Option[circe.Json] = (optFrom, optTo) match {
    case (Some(f), Some(t)) => Some(diff(toJson(f), toJson(t)))
    case (None, Some(t))    => Some(toJson(t))
    case (Some(f), None)    => Some(toJson(f))
    case (None, None)       => None
  }
}
