/*
 * Builds a stream stage that runs a side-effecting task at most once per stream and logs an Info
 * message before and after it.
 */
package ambience.etl

import com.alvator.arch.LogMessage
import monix.eval.Task
import monix.execution.atomic.AtomicBoolean

object OnceAction {
  // Runs fn once: before the first document passes, or on completion if no document came
  def apply(cxt: Builder.Context, fn: Task[Unit]): BsonFlow = from => {
    // A new flag is made each time the flow is applied to a stream, so each stream gets its own
    // single run.
    val first = AtomicBoolean(true)

    def log(msg: String): Task[Unit] =
      cxt.logT(LogMessage.Info(msg))

    def combined(msg: String): Task[Unit] =
      for {
        _ <- Task(first.compareAndSet(true, false))
        _ <- log(msg + " begin")
        _ <- fn
        _ <- log(msg + " end")
      } yield ()

    from.flatMap { doc =>
      // compareAndSet lets only one document claim the run, and that document is emitted only
      // after fn finishes.
      if (first.compareAndSet(true, false)) {
        monix.reactive.Observable.fromTask(combined("Once onFirst").map(_ => doc))
      }
      else monix.reactive.Observable(doc)
    }
    .doOnComplete(
      Task(first.get())
      .flatMap {
        // A flag that is still true means no document passed, so fn runs at completion instead.
        case true =>
          combined("Once onComplete")

        case false => Task.now(())
      }
    )
  }
}
