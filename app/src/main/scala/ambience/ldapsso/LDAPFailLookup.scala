/*
 * Rejects every login: matches always completes with no user record, whatever the credentials.
 */
package ambience.ldapsso

import cats.syntax.option._

import ambience.simplesso.server.ServerModel._
import monix.eval.Task

object LDAPFailLookup extends LDAPLookup {
  def matches(name: Username, password: Password): Task[Option[UserRecord]] =
    Task.now(none[UserRecord])
}
