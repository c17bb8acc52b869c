/*
 * Rebuilds a DependentLinkedTask from a stored BSON document, yielding None when _id, name,
 * containerId, status, assignedTo or dependsOnId is missing or the status text isn't matched by
 * Status.fromString.
 */
package ambience.task

import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.BsonInt64

object DependentLinkedTaskBuilder {
  def apply(doc: Document): Option[DependentLinkedTask] = {
    // Read outside the for-comprehension, so a missing lastStatusChange stays None in the task
    // instead of discarding the whole result.
    val lastStatusChange = doc.get[BsonInt64]("lastStatusChange").map(_.getValue)
    for {
      _id <- doc.get[BsonString]("_id").map(_.getValue)
      name <- doc.get[BsonString]("name").map(_.getValue)
      containerId <- doc.get[BsonString]("containerId").map(_.getValue)
      // Wrapping in Some keeps this generator from failing the build, and a missing or unmatched
      // level falls back to Normal.
      priority <- Some(doc.get[BsonInt32]("priority").map(_.getValue).flatMap(Priority.fromLevel).getOrElse(Priority.Normal))
      status <- doc.get[BsonString]("status").map(_.getValue).flatMap(Status.fromString)
      assignedTo <- doc.get[BsonString]("assignedTo").map(_.getValue)
      dueDate <- Some(doc.get[BsonString]("dueDate").map(_.getValue).getOrElse(""))
      dependsOnId <- doc.get[BsonString]("dependsOnId").map(_.getValue)
    } yield DependentLinkedTask(_id, name, containerId, priority, status, assignedTo, dueDate, lastStatusChange, dependsOnId)
  }
}
