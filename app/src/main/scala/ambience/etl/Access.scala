/*
 * Holds a set of role names; Access.empty grants no roles.
 */
package ambience
package etl

import scala.collection.immutable._

object Access {
  val empty = Access(Set.empty)
}

final case class Access(roles: Set[String])
