/*
 * Defines the immutable records for a daemon: its identity, description, enable and autoplay
 * flags, status text, the job it runs and its retry settings. Every field has a default, so a
 * Daemon can be built from partial data.
 */
package ambience.etl.daemon

import io.circe.Json

object Model {

  object DaemonId {
    /**
     * Takes the id directly from the daemon's _id field, with no checks.
     */
    def apply(d: Daemon): DaemonId = DaemonId(d._id)
  }

  final case class DaemonId(value: String) extends AnyVal

  final case class Daemon(
      _id:   String = "", description:     String        = "",       actual:        String        = "",
      preferred:             String = "", autoplay:        Boolean       = false,    enabled:       Boolean       = true,
      status:                String = "Idle", job:             Job           = Job(),
      retryStrategy:         RetryStrategy = RetryStrategy()) {
    /**
     * Each check is an exact, case-sensitive string match, so any other status makes all seven
     * false.
     */
    def isIdle:       Boolean = status == "Idle"
    def isStopping:   Boolean = status == "Stopping"
    def isStarting:   Boolean = status == "Starting"
    def isRestarting: Boolean = status == "Restarting"
    def isReclaiming: Boolean = status == "Reclaiming"
    def isRunning:    Boolean = status == "Running"
    def isFailed:     Boolean = status == "Failed"
  }

  /**
   * parameters is JSON kept as text and defaults to an empty object.
   */
  final case class Job(chainset: String = "", chain: String = "", parameters: String = "{}")

  /**
   * retriesRemaining starts equal to count, both 3 by default.
   */
  final case class RetryStrategy(rtype: String = "basic", count: Int = 3, retriesRemaining: Int = 3,
                                 strategy: Json = Json.obj())
}
