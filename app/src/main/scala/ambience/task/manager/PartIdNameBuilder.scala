/*
 * Reads a part document's id, container, parent, dependency and name strings into a PartIdName.
 * The projection keeps queries to just those fields.
 */
package ambience.task.manager

import ambience.task.PartIdName
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.codex.CodexFindOptions.Retain
import org.mongodb.scala.bson.collection.immutable.Document

object PartIdNameBuilder {
  val projection = Retain("_id", "containerId", "parentId", "dependsOnId", "name")

  /**
   * The for over Either stops at the first field PartBuilder.getString rejects and returns its
   * Left.
   */
  def apply(doc: Document): Either[LogMessage, PartIdName] = for {
    _id <- PartBuilder.getString(doc, "_id")
    containerId <- PartBuilder.getString(doc, "containerId")
    parentId <- PartBuilder.getString(doc, "parentId")
    dependsOnId <- PartBuilder.getString(doc, "dependsOnId")
    name <- PartBuilder.getString(doc, "name")
  } yield PartIdName(_id, containerId, parentId, dependsOnId, name)
}
