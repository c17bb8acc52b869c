/*
 * Sends one message addressed to every watcher's name, on behalf of the task manager module; a
 * failed send is logged as a warning and the Task still completes.
 */
package ambience.task

import ambience.api.Messages
import com.alvator.arch._
import ambience.task.manager.TaskManagerModule
import monix.eval.Task

object NotificationManager extends LoggingHelper2 {

  import Messages._

  lazy val messagesAPI: Messages = Elixir.get[Messages]

  def notify(watchers: Set[Watcher], subject: String, message: String): Task[Unit] = {
    val msg = Message(watchers.map(_.name), Set.empty, Set.empty, subject, message, List.empty)
    messagesAPI.send(TaskManagerModule.instance, msg) map {
      case Right(_)  => ()
      case Left(err) => log.warn(s"Can't notify watchers: $err")
    }
  }

}
