/*
 * Stores a new sibling order as a chain of dependsOnId links: for subTaskOrder [a, b, c] under one
 * parent, a gets an empty dependsOnId, b gets a and c gets b. The updates run one at a time in
 * list order, and each logs how many documents it changed.
 */
package ambience
package task
package view

import com.alvator.arch.*
import com.alvator.codex.*

import monix.eval.Task

import module.UserDB.User
import Update.PartInfo

object ReorderTasksLogic extends LoggingHelper2:

  def apply(user: User, r: ReorderTasks): Task[LogMessage] =
    run(r.partInfo, "", r.subTaskOrder).as(LogMessage.None)

  // Chains the tasks so that each one depends on the one before it
  def run(parentInfo: PartInfo, previousId: String, remaining: List[String]): Task[Unit] =
    remaining match
      case Nil          => Task.unit
      case head :: tail =>
        // Sequencing with flatMap keeps the updates in order, and a failed update stops the rest
        // of the chain.
        setDependsOn(parentInfo, head, previousId).flatMap(_ => run(parentInfo, head, tail))

  def setDependsOn(parentInfo: PartInfo, partId: String, dependsOnId: String): Task[Unit] =
    import org.mongodb.scala.bson.*

    val update = CodexUpdate.Set("dependsOnId", BsonString(dependsOnId))
    for
      coll  <- Collections.contentsCltnT
      reply <- coll.updateOneT(filter(parentInfo, partId), update)
    yield log.info(s"parentId ${parentInfo.partId.take(8)} partId $partId dependsOn $dependsOnId modified ${reply.getModifiedCount}")

  def filter(parentInfo: PartInfo, partId: String): CodexFilter =
    import org.mongodb.scala.bson.*

    // Matching on the container and the parent as well means an id that is not under that parent
    // changes nothing and logs a modified count of 0.
    CodexFilter.And(
      CodexFilter.Eq("containerId", BsonString(parentInfo.containerId)),
      CodexFilter.Eq("parentId", BsonString(parentInfo.partId)),
      CodexFilter.Eq("_id", BsonString(partId))
    )
