package ambience

import monix.execution.Scheduler

/** The scheduler shared by the server's background work. */
object SystemScheduler {
  lazy val global: Scheduler = Scheduler.global
}
