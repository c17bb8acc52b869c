/*
 * Applies a status change to a task part and carries its side effects through the contents
 * collection. doUpdate accepts only SetStatus updates, and doUpdateSetStatus branches on the
 * target status. Completed and InProgress first require the user to be the assignee, and Completed
 * also requires every subtask to be Completed or Cancelled. The default update then runs, followed
 * by follow-up writes: pausing the user's other InProgress tasks, pausing NotStarted ancestors,
 * cancelling descendants, clearing this part's blockers and releasing parts it blocked. The
 * follow-ups run in sequence, but their Either results are dropped and only the default update's
 * result is returned.
 */
package ambience.task.manager

import ambience.module.UserDB.User
import ambience.task.Status.{Blocked, Cancelled, Completed, InProgress, NotStarted, Paused}
import ambience.task.manager.ContentsManager.{buildFilter, getPartTree}
import ambience.task.manager.PartTreeUtils.{findPartTreeItem, lazyList}
import ambience.task.manager.Updater.run
import ambience.task.{Collections, PartTree, PartTreeItem, Update}
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Error
import com.alvator.codex.CodexFilter.{And, Eq}
import com.alvator.codex.CodexUpdate.{Combine, Pull, Set, Unset}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object StatusUpdater extends Updater {
  def doUpdate(user: User, update: Update) : Task[Either[LogMessage, Unit]] =
    update match {
      case ss: Update.SetStatus => doUpdateSetStatus(user, ss)
      case _ => Task(Left(Error("Not a SetStatus update")))
    }

  def doUpdateSetStatus(user: User, ss: Update.SetStatus) : Task[Either[LogMessage, Unit]] =
    ss.value match {
      case NotStarted =>
        // NotStarted is rejected outright, so no part can be moved back to its initial status
        // through this path.
        Task(Left(Error(s"Cannot SetStatus to NotStarted")))

      case Completed =>
        (
          for {
            // Inside EitherT, a Left from either check short-circuits the chain, so nothing is
            // written when the user is not the assignee or a subtask is unfinished.
            _ <- EitherT(checkAssignment(user, ss))
            _ <- EitherT(checkSubTasksCompletedOrCancelled(user, ss))
            ret <- EitherT(
              for {
                // In this plain Task comprehension, the follow-up writes still run when the
                // default update returns Left, and their own results are ignored.
                ret <- doDefaultUpdate(user, ss)
                _ <- markParentsPausedIfNotStarted(user, ss)
                _ <- removeAnyBlockStatuses(user, ss)
                _ <- removeAnyBlockers(user, ss)
              } yield ret
            )
          } yield ret
        ).value

      case InProgress =>
        (
          for {
            _ <- EitherT(checkAssignment(user, ss))
            ret <- EitherT(
              for {
                // The pause runs before the default update because its filter matches every
                // InProgress task assigned to the user; run afterwards, it would also pause the
                // part being started.
                _ <- pauseAnyActiveTasks(user, ss)
                ret <- doDefaultUpdate(user, ss)
                _ <- markParentsPausedIfNotStarted(user, ss)
                _ <- removeAnyBlockers(user, ss)
              } yield ret
            )
          } yield ret
        ).value

      case Cancelled =>
        for {
          ret <- doDefaultUpdate(user, ss)
          // Only cancellation cascades down to descendants. Paused and Blocked leave subparts
          // alone.
          _ <- markSubTasksCancelled(user, ss.part)
          _ <- removeAnyBlockStatuses(user, ss)
          _ <- removeAnyBlockers(user, ss)
        } yield ret // parents do not change

      case Paused =>
        for {
          ret <- doDefaultUpdate(user, ss)
          _ <- removeAnyBlockers(user, ss)
        } yield ret // parents do not change

      case Blocked =>
        for {
          ret <- doDefaultUpdate(user, ss)
        } yield ret // no changes to parents or subparts
    }

  /**
   * Releases every part whose blockers array holds this partId. It pulls the id from that array
   * and sets the part to Paused, whatever status it had before.
   */
  def removeAnyBlockStatuses(user: User, ss: Update.SetStatus): Task[Either[LogMessage, Unit]] = {
    val update: Pull = Pull("blockers", BsonString(ss.part.partId))
    val update2: Set = Set("status", BsonString(Paused.id))
    val update3 = Combine(update, update2)

    for {
      coll <- Collections.contentsCltnT
      _ <- coll.updateManyT(Eq("blockers", BsonString(ss.part.partId)), update3)
    } yield Right(())
  }

  /**
   * Unsets the whole blockers field on this one part, rather than removing a single entry.
   */
  def removeAnyBlockers(user: User, ss: Update.SetStatus): Task[Either[LogMessage, Unit]] = {
    for {
      coll <- Collections.contentsCltnT
      _ <- coll.updateOneT(buildFilter(ss.part), Unset("blockers"))
    } yield Right(())
  }

  def doDefaultUpdate(user: User, ss: Update.SetStatus): Task[Either[LogMessage, Unit]] =
    DefaultUpdater.doUpdate(user, ss)

  def checkAssignment(user: User, update: Update): Task[Either[LogMessage, Unit]] = {
    val filter = And(
      buildFilter(update.part),
      Eq("assignedTo", BsonString(user.name))
    )
    for {
      coll <- Collections.contentsCltnT
      ret <- coll.findO(filter).firstOptionL
    } yield ret match {
      case Some(_) => Right(())
      case _ => Left(Error("Cannot SetStatus InProgress for someone else's assignment"))
    }
  }

  def checkSubTasksCompletedOrCancelled(user: User, update: Update): Task[Either[LogMessage, Unit]] = {
    // A Left from getPartTree passes through unchanged, and a part missing from the tree gets its
    // own error.
    getPartTree(user, update.part.containerId) map {
      case Right(partTree) =>
        findPartTreeItem(partTree, update.part.partId) match {
          case Some(pti) =>
            // Any subtask (lazyList yields pti first, then its descendants) that is neither
            // Completed nor Cancelled blocks completion, and is named in the error.
            val failed = lazyList(pti).tail.filterNot(isCompletedOrCancelled)
            if (failed.isEmpty)
              Right(())
            else
              Left(Error(s"Subtasks ${failed.map(_.part.name).toList.mkString(", ")} are not Completed or Cancelled"))
          case None =>
            Left(Error(s"Can't find ${update.part.partId} in PartTree"))
        }
      case Left(value) => Left(value)
    }
  }

  def isCompletedOrCancelled(pti: PartTreeItem): Boolean =
    pti.part.status == Completed || pti.part.status == Cancelled

  def pauseAnyActiveTasks(user: User, update: Update): Task[Either[LogMessage, Unit]] = {
    // The filter names no part or container, so every InProgress task assigned to the user is
    // matched.
    val filter = And(Eq("assignedTo", BsonString(user.name)), Eq("status", BsonString("InProgress")))
    // Every matched document gets the same history entry, which records a Paused SetStatus against
    // the part being started.
    val history = UpdateBuilder.addToHistory(user, Update.SetStatus(update.part, Paused))
    val updateDoc = Combine(Set("status", BsonString("Paused")),history)

    // Whatever value run yields is replaced by Right(()).
    run(filter, updateDoc).as(Right(()))
  }

  def markSubTasksCancelled(user: User, info: Update.PartInfo): Task[Either[LogMessage, Unit]] =
    getPartTree(user, info.containerId) flatMap {
      case Right(partTree) =>
        findPartTreeItem(partTree, info.partId) match {
          case Some(pti) =>
            // Unlike the completion check, this keeps the head of lazyList, so the part itself is
            // included unless the fetched tree already shows it Completed or Cancelled. Finished
            // descendants are skipped.
            val toChange = lazyList(pti).filterNot(isCompletedOrCancelled).toList
            markTasksCancelled(user, toChange)
          case None =>
            Task.now(Left(Error(s"Can't find ${info.partId} in PartTree")))
        }
      case Left(value) => Task.now(Left(value))
    }

  /**
   * Items are cancelled one after another, and each result is discarded. For [a, b], a is
   * cancelled, then b, then Right(()) is returned from the Nil case.
   */
  def markTasksCancelled(user: User, value: List[PartTreeItem]): Task[Either[LogMessage, Unit]] =
    value match {
      case Nil =>
        Task.now(Right(()))
      case head :: tail =>
        markTaskCancelled(user, head).flatMap(_ => markTasksCancelled(user, tail))
    }

  def markTaskCancelled(user: User, value: PartTreeItem): Task[Either[LogMessage, Unit]] = {
    val ss = Update.SetStatus(value.part.partInfo, Cancelled)
    for {
      _ <- removeAnyBlockers(user, ss)
      ret <- DefaultUpdater.doUpdate(user, ss)
    } yield ret
  }

  def markParentsPausedIfNotStarted(user: User, status: Update.SetStatus): Task[Either[LogMessage, Unit]] = {
    getPartTree(user, status.part.containerId) flatMap {
      case Right(tree) =>
        findPartTreeItem(tree, status.part.partId) match {
          case Some(pti) => markParentsPausedIfNotStarted(user, tree, pti)
          case _ => Task.now(Left(Error(s"Can't find ${status.part.partId} in PartTree")))
        }
      case Left(value) => Task.now(Left(value))
    }
  }

  /**
   * Climbs through parentId links, pausing each NotStarted parent and then checking that parent's
   * own parent. It stops at the first parent that is not NotStarted, or when no parent is found.
   * For example, with a NotStarted parent and grandparent, both become Paused. If the parent is
   * InProgress, the grandparent is never examined.
   */
  def markParentsPausedIfNotStarted(user: User, partTree: PartTree, pti: PartTreeItem): Task[Either[LogMessage, Unit]] =
    findPartTreeItem(partTree, pti.part.parentId) match {
      case Some(parent) =>
        if (parent.part.status == NotStarted)
          (
            for {
              // EitherT stops the climb at the first pause that returns Left.
              _ <- EitherT(markTaskPaused(user, parent))
              _ <- EitherT(markParentsPausedIfNotStarted(user, partTree, parent))
            } yield ()
          ).value
        else
          Task(Right(()))
      case _ =>
        Task(Right(()))

    }

  def markTaskPaused(user: User, item: PartTreeItem): Task[Either[LogMessage, Unit]] = {
    val ss = Update.SetStatus(item.part.partInfo, Paused)
    DefaultUpdater.doUpdate(user, ss)
  }
}
