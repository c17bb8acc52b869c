package ambience.sso.client

import monix.eval.Task

object ClientModel {

  /** What the sign-in server knows about a session. */
  final case class LocalInfo(sessionId: String, userId: String, username: String, email: String,
                             changePassword: Boolean, groups: List[String], expires: Long)

  /**
   * The sign-in server running in the same program answers for its sessions without an HTTP round
   * trip. None when the session is unknown or expired.
   */
  trait LocalInfoSupplier {
    def lookup(sessionId: String): Task[Option[LocalInfo]]
  }
}
