/*
 * Coordinates a restart of the running process while tracking the jobs in flight. runJob wraps
 * each job with a shared counter and rejects new jobs once the shared shutdown flag is set.
 * monitorRestart sets that flag, runs the tasks registered through onRestartRequest in order, then
 * polls the job count until it reaches zero and asks a Unix restarter to restart. If jobs are
 * still running when the timeout ends, the flag is cleared and jobs are accepted again.
 */
package ambience
package lifecycle

import ambience.api.Lifecycle
import ambience.lifecycle.restarter.UnixRestarter
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.execution.atomic.{AtomicBoolean, AtomicInt}

import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.{FiniteDuration, SECONDS}

object LifecycleAPI extends Lifecycle with LoggingHelper2 {
  def restart(user: User): Task[String] =
    // Only users with the "mod-lifecycle" privilege get a forced new session id; anyone else gets
    // a message back rather than an error.
    if (user.privileges.contains("mod-lifecycle")) {
      log.info(s"New session requested by ${user.name}")
      SessionId.forceNewSessionId().as("New session requested")
    } else
      Task.now("User does not have restart privileges")

  def monitorRestart(timeoutSecs: Long): Task[String] =
    for {
      // Only the first caller flips the flag and runs shutdown; the flag is reset only if the restart
      // times out, so runJob rejects every job until then.
      changed <- Task(inShutdown.compareAndSet(expect = false, update = true))
      res <- if (changed) restartWhenPossible(timeoutSecs) else Task.now("Shutdown already in progress")
    } yield res

  /**
   * Task.defer makes the shutdown check happen each time the returned task runs, not when runJob
   * is called; the counter goes down when the job finishes or is cancelled.
   */
  def runJob[T](task: Task[T]): Task[T] = Task.defer {
    if (!inShutdown.get())
      incJobCount
        .flatMap(_ => task)
        .doOnFinish(_ => decJobCount)
        .doOnCancel(decJobCount)
    else {
      log.warn("Cannot start task as system is shutting down")
      Task.raiseError(new RuntimeException("Cannot start task as system is shutting down"))
    }
  }

  val isRestartSupported: Boolean = true

  def currentJobCount: Task[Int] = Task.now(jobCount.get())

  /**
   * Registered tasks are only run by monitorRestart, in the order they were added here.
   */
  def onRestartRequest(task: Task[Unit]): Unit = {
    taskBuffer += task
  }

  protected val incJobCount = Task {
    jobCount.increment()

    log.debug(s"incJobCount to ${jobCount.get()}")
  }

  protected val decJobCount = Task {
    jobCount.decrement()

    log.debug(s"decJobCount to ${jobCount.get()}")
  }

  private def restartWhenPossible(secs: Long): Task[String] =
    for {
      tasks <- Task(taskBuffer.toList)

      _ <-
        Task {
          log.info(s"Running ${tasks.size} shutdown tasks")
        }
      _ <- runShutdownTasks(tasks)
      res <- doRestartWhenPossible(secs)
    } yield res

  /**
   * A failing task is logged and skipped so the tasks after it still run.
   */
  private def runShutdownTasks(list: List[Task[Unit]]): Task[Unit] =
    list match {
      case Nil => Task.unit
      case (head::tail) =>
        head.onErrorRecover {
          case ex: Throwable =>
            log.error(s"Shutdown task failed: $ex", ex)
        }.flatMap(_ => runShutdownTasks(tail))
    }

  // Waits in steps of at most 60 seconds until no jobs are running or the time is used up
  private def doRestartWhenPossible(secs: Long): Task[String] =
    for {
      count <- Task(jobCount.get())
      _ <- Task {
        log.info(s"Restart when possible ($secs secs) has $count jobs")
      }
      res <-
        if (count == 0)
          restartNow()
        else if (secs > 0) {
          // With secs = 150, the waits are 60, 60 and 30 seconds, and the last check runs with
          // secs = 0.
          val reduceBy = math.min(60, secs)
          doRestartWhenPossible(secs - reduceBy)
            .delayExecution(FiniteDuration(reduceBy, SECONDS))
        } else {
          log.info(s"Cannot restart. Job count = $count")
          // Clearing the flag lets runJob accept jobs again and lets a later monitorRestart call
          // start a new attempt.
          inShutdown.set(false)
          Task.now(s"Restart timeout expired (count=$count)")
        }
    } yield res

  private def restartNow(): Task[String] = Task {
    log.info("restartNow")
    val restarter = new UnixRestarter()
    restarter.restart()

    "Restarted already, so this is never seen"
  }

  private val inShutdown = AtomicBoolean(false)
  private val jobCount = AtomicInt(0)
  private val taskBuffer = new ListBuffer[Task[Unit]]

}
