/*
 * Applies an Update for a user in three steps: runs the built update document against the part's
 * filter, passes watchers extracted from the update to setWatchers, then notifies the part's
 * watchers.
 */
package ambience.task.manager

import ambience.module.UserDB.User
import ambience.task.Update
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import monix.eval.Task

object DefaultUpdater extends Updater with LoggingHelper2 {
  def doUpdate(user: User, update: Update): Task[Either[LogMessage, Unit]] = {
    val filter = ContentsManager.buildFilter(update.part)
    val watchers = UpdateBuilder.extractWatchers(update)
    val updateDoc = UpdateBuilder.actualUpdate(user, update)
    // EitherT stops at the first Left, skipping the later steps and returning that Left as the
    // result.
    val result = for {
      _ <- EitherT(Updater.run(filter, updateDoc))
      _ <- EitherT(updateWatchers(update.part.partId, watchers))
      _ <- EitherT(ContentsManager.notifyWatchers(user, update.part.partId, UpdateBuilder.buildWhat(user, update).getValue))
    } yield ()
    result.value
  }

  def updateWatchers(partId: String,  watchers: List[String]): Task[Either[LogMessage, Unit]] = {
    // An empty watcher list skips setWatchers and succeeds at once.
    if (watchers.nonEmpty) {
      import ambience.task.WatcherSupport.setWatchers

      setWatchers(partId, watchers).as(Right(()))
    } else Task.now(Right(()))
  }
}
