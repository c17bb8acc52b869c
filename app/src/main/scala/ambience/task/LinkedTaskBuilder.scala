/*
 * Converts a Mongo document into an optional LinkedTask, yielding None when _id, name,
 * containerId, assignedTo or a recognised status is missing; priority defaults to Normal and
 * dueDate to an empty string.
 */
package ambience.task

import org.mongodb.scala.bson._

object LinkedTaskBuilder {
  def apply(doc: Document): Option[LinkedTask] = {
    // Read outside the for-comprehension, so its absence stays None instead of discarding the
    // task.
    val lastStatusChange = doc.get[BsonInt64]("lastStatusChange").map(_.getValue)

    for {
      _id <- doc.get[BsonString]("_id").map(_.getValue)
      name <- doc.get[BsonString]("name").map(_.getValue)
      containerId <- doc.get[BsonString]("containerId").map(_.getValue)
      priority = doc.get[BsonInt32]("priority").map(_.getValue).flatMap(Priority.fromLevel(_)).getOrElse(Priority.Normal)
      status <- doc.get[BsonString]("status").map(_.getValue).flatMap(Status.fromString(_))
      assignedTo <- doc.get[BsonString]("assignedTo").map(_.getValue)
      dueDate = doc.get[BsonString]("dueDate").map(_.getValue).getOrElse("")
    } yield LinkedTask(_id, name, containerId, priority, status, assignedTo, dueDate, lastStatusChange)
  }
}
