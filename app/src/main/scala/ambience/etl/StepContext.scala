package ambience.etl

import java.util.UUID.randomUUID

import ambience.etl.Builder.Context
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Debug
import monix.eval.Task
import monix.execution.Scheduler
import monix.execution.schedulers.SchedulerService
import monix.reactive.Observable

final case class StepContext(cxt: Context, name: String) {
  val uuid = s"${randomUUID.toString.take(8)}"
  /**
   * Each context gets its own single daemon thread, so its log tasks run one at a time and never
   * keep the JVM alive.
   */
  val logScheduler: SchedulerService = Scheduler.singleThread(s"$name-$uuid", daemonic = true)

  def log(msg: LogMessage): Unit = {
    cxt.logT(msg).runAsyncAndForget(logScheduler)
  }

  @inline def debug(msg: String): Unit = log(Debug(msg))

  def closeT(): Task[Unit] = {
    Task(logScheduler.shutdown())
  }
}

object StepContext {
  def withStepContext[T <: Observable[_]](cxt: Context, name: String)(fn: StepContext => T): T = {
    val stepContext = StepContext(cxt, name)

    // The log thread is shut down when the stream completes, fails or is cancelled.
    // The cast restores T's static type.
    fn(stepContext).guarantee(stepContext.closeT()).asInstanceOf[T]
  }
}
