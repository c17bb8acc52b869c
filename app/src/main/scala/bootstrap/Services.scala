package bootstrap

import scala.concurrent.ExecutionContext

/** The services the platform starts with: the execution context background work runs on. */
object Services {
  implicit lazy val ec: ExecutionContext = ambience.SystemScheduler.global
}
