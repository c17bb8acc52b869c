/*
 * Bulk route over the given collection that gives every user the All read filter instead of a
 * per-user restriction.
 */
package ambience
package cms
package management

import codex._
import module.UserDB.User

import com.alvator.codex.{CodexCollection, CodexFilter}; import CodexFilter._

import monix.eval.Task

class CMSBulkRoute(
  moduleId:  String,
  cltnT:     Task[CodexCollection])
extends BulkRoute(moduleId, cltnT) {

  override def userReadAccessFilter(user: User): CodexFilter = All
}

// EOF
