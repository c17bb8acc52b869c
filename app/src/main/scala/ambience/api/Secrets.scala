package ambience.api

import ambience.module.UserDB.User
import monix.eval.Task

/** Named secrets (keys, certificates) steps may use. */
trait Secrets {
  /** The names of the secrets the user may use. */
  def getSecretsNames(user: User): Task[List[String]]

  /** The named secret, if the user may use it. */
  def getSecret(user: User, name: String): Task[Option[Secrets.Value]]
}

object Secrets {
  final case class Value(value: String)
}
