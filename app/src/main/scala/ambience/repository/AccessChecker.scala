package ambience
package repository

import ambience.module.UserDB
import com.alvator.arch.Path
import monix.eval.Task
import monix.reactive.Observable

/**
 * Who may read and write where. An item's rules are the nearest non-empty ACL on it or above it; a
 * rule applies to everyone ("*"), a user ("user-<id>") or a role ("role-<id>"), and one that applies
 * gives read, and write when it says so. An administrator may do everything.
 */
trait AccessChecker {
  def canRead(path: Path): Task[Boolean]
  def canWrite(path: Path): Task[Boolean]
  /** Whether the rules would let the user write. */
  def canWrite(acl: Metadata.ACL): Boolean

  /** Whether the item itself may be read (used for each folder met while walking a tree). */
  def canReadLeaf(path: Path): Task[Boolean] = canRead(path)

  /** The item again if the user may read it, else nothing. */
  def readO[T](pathOf: T => Path): T => Observable[T] =
    t => Observable.fromTask(canRead(pathOf(t))).flatMap(ok => if (ok) Observable.now(t) else Observable.empty)
}

object AccessChecker {
  val AdminPrivilege = "mod-repository-admin"

  def apply(user: UserDB.User): AccessChecker =
    if (user.privileges.contains(AdminPrivilege)) AdminAccessChecker else new UserAccessChecker(user)

  /** The rules of the path: the nearest non-empty ACL on or above it; everyone may read where none is set. */
  def rules(path: Path): Task[List[Metadata.Access]] =
    Metadata.fromRoot(path).map(_.find(_.acl.acl.nonEmpty).map(_.acl.acl).getOrElse(List(Metadata.Access("*", write = false))))

  final class UserAccessChecker(user: UserDB.User) extends AccessChecker {
    private def applies(rule: Metadata.Access): Boolean =
      rule.by == "*" || rule.by == s"user-${user.id}" || user.roles.exists(r => r.enabled && rule.by == s"role-${r.id}")

    def canRead(path: Path): Task[Boolean] = rules(path).map(_.exists(applies))

    def canWrite(path: Path): Task[Boolean] = rules(path).map(canWriteRules)

    def canWrite(acl: Metadata.ACL): Boolean = canWriteRules(acl.acl)

    private def canWriteRules(rules: List[Metadata.Access]): Boolean = rules.exists(r => r.write && applies(r))
  }
}

object AdminAccessChecker extends AccessChecker {
  def canRead(path: Path): Task[Boolean]   = Task.now(true)
  def canWrite(path: Path): Task[Boolean]  = Task.now(true)
  def canWrite(acl: Metadata.ACL): Boolean = true
}
