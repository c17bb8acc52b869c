/*
 * Deletes a part only if it has not started and has no subtasks. Before the delete, every part
 * whose dependsOnId names it is repointed to the deleted part's own dependsOnId, so the dependency
 * chain skips over it. Refusals come back as Error messages, and success yields LMNone.
 */
package ambience.task.manager

import ambience.module.UserDB.User
import ambience.task.Status.NotStarted
import ambience.task.{Collections, TaskView}
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{None => LMNone}
import com.alvator.codex.{CodexFilter, CodexUpdate}
import monix.eval.Task
import org.bson.BsonString

object PartDeleter {
  import Collections.contentsCltnT
  import CodexFilter.Eq
  import CodexUpdate.Set
  import LogMessage.Error

  def run(user: User, partId: String): Task[LogMessage] = {
    ContentsManager.getTaskView(user, partId).flatMap {
      case Some(tv) => deletePart(user, tv)
      case None     => Task.now(Error("Can't find partId"))
    }
  }

  def deletePart(user: User, tv: TaskView): Task[LogMessage] = {
    // The checks run in this order, so a started part reports "Task has started" even if it also
    // has subtasks.
    if (tv.part.status != NotStarted)
      Task.now(Error("Task has started"))
    else if (tv.subTasks.nonEmpty)
      Task.now(Error("Task has subtasks"))
    else for {
      _ <- updateDependsOnMe(tv.part._id, tv.part.dependsOnId)
      _ <- deleteMe(tv.part._id)
    } yield LMNone
  }

  def updateDependsOnMe(partId: String, newDependsOnId: String): Task[Unit] = {
    val filter = Eq("dependsOnId", new BsonString(partId))
    val update = Set("dependsOnId", new BsonString(newDependsOnId))
    contentsCltnT.flatMap(_.updateManyT(filter, update)).void
  }

  def deleteMe(partId: String): Task[Unit] =
    contentsCltnT.flatMap(_.deleteOneT(Eq("_id", new BsonString(partId)))).void
}
