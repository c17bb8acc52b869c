/*
 * Applies a task update with two extra steps around the default logic. Before the update runs, any
 * matching part that is InProgress is set to Paused and a history entry is recorded.
 * DefaultUpdater then applies the update itself. Only after a successful AssignTo naming someone
 * other than the acting user is an HTML notification sent to the assignee, once the part and that
 * user have both been looked up.
 */
package ambience.task.manager

import ambience.api.Notifications
import ambience.module.UserDB.User
import ambience.task.Update.{PartInfo, SetStatus}
import ambience.task.manager.UpdateBuilder.addToHistory
import ambience.task.{LinkedTask, Status, Update, UpdateUtil}
import com.alvator.arch.Elixir
import com.alvator.codex.CodexFilter._
import com.alvator.codex.CodexUpdate.{Combine, Set}
import org.mongodb.scala.bson.BsonString
import com.alvator.arch.LogMessage
import monix.eval.Task
import monix.reactive.Observable

object AssignmentUpdater extends Updater {
    override def doUpdate(user: User, update: Update): Task[Either[LogMessage, Unit]] =
        for {
            // The pause step runs for every kind of update and before the default update, so it
            // takes effect even if that update later returns a Left; its own result is discarded.
            _ <- moveInProgressToPaused(user, update)
            ret <- DefaultUpdater.doUpdate(user, update)
            // This runs only when ret is a Right.
            _ <- if (ret.isRight) notifyIfNecessary(user, update) else Task.unit
        } yield ret

    def moveInProgressToPaused(user: User, update: Update): Task[Unit] = {
        // Limiting the filter to status InProgress leaves parts in any other status untouched, so
        // a Paused or finished part keeps its status.
        val filter = And(ContentsManager.buildFilter(update.part),
            Eq("status", BsonString("InProgress")))
        val history = addToHistory(user, SetStatus(update.part, Status.Paused))
        val updateDoc = Combine(Set("status", BsonString("Paused")), history)

        Updater.run(filter, updateDoc).void
    }

    def notifyIfNecessary(user: User, update: Update): Task[Unit] = update match {
        // When the acting user assigns the part to their own name, the default case applies and no
        // message is sent.
        case Update.AssignTo(part, value) if(value != user.name) =>
            notifyUser(user, part, value)
        case _ => Task.unit
    }

    def notifyUser(user: User, partInfo: PartInfo, assignee: String): Task[Unit] = {
        // Each Option is turned into a zero-or-one element stream, so if the linked task or the
        // assignee user is not found the stream is empty and completedL finishes without
        // notifying.
        val pu = for {
            optPart <- Observable.fromTask(ContentsManager.getLinkedTask(partInfo.partId))
            part <- Observable.fromIterable(optPart)
            optUser <- Observable.fromTask(Elixir.get[ambience.module.UserDB].getUserByName(assignee))
            assigneeUser <- Observable.fromIterable(optUser)
            _ <- Observable.fromTask(notifyUser(user , part, assigneeUser))
        } yield (); pu.completedL
    }

    def notifyUser(user: User, part: LinkedTask, assignee: User): Task[Unit] = {
        val subject = s"Ambience Task: ${part.taskName}"
        // The link is built from ContentsManager.WebURL and the part's _id.
        val link = s"${ContentsManager.WebURL}/task-view/${part._id}/index.html"
        // The task name is passed through UpdateUtil.escape before it goes into the HTML link
        // text.
        val body = s"<div>" +
            s"<div>Change: assign-to ${assignee.name}</div>" +
            s"<div>Link: <a href='$link'>${UpdateUtil.escape(part.taskName)}</a></div>" +
            s"</div>"
        val source = Notifications.Source(user.name)
        val message = Notifications.SimpleMessage(subject, body)

        Notifications.notify(assignee, Notifications.Info, source, message).void
    }
}
