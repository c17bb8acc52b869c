/*
 * Credential check that LDAP lookups implement, yielding a user record on success.
 */
package ambience.ldapsso

import ambience.simplesso.server.ServerModel._
import monix.eval.Task

trait LDAPLookup {
  def matches(name: Username, password: Password): Task[Option[UserRecord]]
}
