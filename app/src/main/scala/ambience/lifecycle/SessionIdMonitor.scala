/*
 * Polls the session id and starts a restart when it changes. Construction starts the loop at once:
 * run waits StartAfter, then runTask reads the id, compares it, and either fires a restart or
 * reschedules itself after Interval. A failed check is logged and retried on the next interval.
 * Once a change is found, polling stops.
 */
package ambience
package lifecycle

import concurrent.duration._
import com.alvator.arch.LoggingHelper2

class SessionIdMonitor(module: LifecycleModule) extends LoggingHelper2 {
  import module._
  import SessionId._

  val StartAfterMillis  = projectConfig.pc.getDuration("lifecycle.monitor.start-after"  , MILLISECONDS)
  val IntervalMillis    = projectConfig.pc.getDuration("lifecycle.monitor.interval"     , MILLISECONDS)
  val RestartTimeoutSecs= projectConfig.pc.getDuration("lifecycle.monitor.restart-timeout", SECONDS)
  val StartAfter        = FiniteDuration(StartAfterMillis, MILLISECONDS)
  val Interval          = FiniteDuration(IntervalMillis  , MILLISECONDS)

  // This runs inside the constructor, so the config vals must be declared above it; vals declared
  // below would still hold their default values here.
  run().runAsyncAndForget(scheduler)

  def run(): T[Unit] =
    T { log.info("run") }.flatMap { _ =>
      if (module.isRestartable) {
         runTask().delayExecution(StartAfter)
      } else {
        T { log.info("Lifecycle is not restartable, so monitoring is stopping") }
      }
    }.onErrorHandle { ex =>
      log.error(s"Unable to start monitor: $ex", ex)
    }

  def runTask(): T[Unit] =
    T { log.debug(s"Running") } flatMap { _ =>
      for {
        sessionId <- tSessionId
        changed   <- hasSessionIdChanged(sessionId)
        // A change ends the loop, because onSessionChanged never calls scheduleNext.
        _         <- if (changed) onSessionChanged()
                     else          scheduleNext()
      } yield ()
    } onErrorHandleWith { ex =>
      log.error(s"Session id check failed: $ex", ex)
      scheduleNext()
    }

  def onSessionChanged(): T[Unit] = {
    import monix.execution.Scheduler.Implicits.global

    log.info("session id changed, attempting restart")
    // Fired and forgotten on the global scheduler, so the returned unit does not wait for the
    // restart to finish.
    LifecycleAPI.monitorRestart(RestartTimeoutSecs)
      .map(msg => log.info(s"monitorRestart: $msg"))
      .runAsyncAndForget
    T.unit
  }

  def scheduleNext(): T[Unit] = {
    // For example, an interval of 90000 ms logs as 1.5 mins.
    log.debug(s"scheduleNext for ${IntervalMillis/60000.0} mins")
    runTask().delayExecution(Interval)
  }

}
