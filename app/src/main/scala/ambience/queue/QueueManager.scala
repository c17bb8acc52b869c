package ambience.queue

object QueueManager {
  /** A queued job that could not run, or whose runner answered with an error. */
  final class JobException(message: String) extends RuntimeException(message)
}
