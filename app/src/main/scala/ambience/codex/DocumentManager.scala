package ambience.codex

import ambience.framework.DocumentManager2
import com.alvator.codex.{CodexCollection, CodexFilter, CodexIndex, CodexUpdate}
import com.mongodb.DuplicateKeyException
import monix.eval.Task

/** DocumentManager2's deletion rule (key moved to `<key>-deleted`) for codex collections. */
object DocumentManager {
  /** Documents that are not deleted. */
  def exists(uniqueKey: String): CodexFilter = CodexFilter.Exists(uniqueKey)

  def deleteAction(uniqueKey: String): CodexUpdate = CodexUpdate.Rename(uniqueKey, uniqueKey + DocumentManager2.DeleteSuffix)

  def undeleteAction(uniqueKey: String): CodexUpdate = CodexUpdate.Rename(uniqueKey + DocumentManager2.DeleteSuffix, uniqueKey)

  /**
   * A unique index on the key, sparse so deleted documents (without it) don't clash. Existing
   * duplicates leave the index out (DuplicateKeyException ignored).
   */
  def setupUniqueColumn(cltn: CodexCollection, uniqueKey: String): Task[Unit] =
    cltn.createIndexT(CodexIndex.Ascending(uniqueKey, sparse = Some(true), unique = Some(true)))
      .onErrorRecover { case _: DuplicateKeyException => () }
}
