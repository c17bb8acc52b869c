/*
 * Undoes earlier imports, choosing the undo by each setting's action: a new import drops the whole
 * collection, an append deletes the user's rows for the item, and an overwrite restores a saved
 * copy. Settings are reverted one after another and, unless auditing is turned off, each is
 * recorded as a successful audit.
 */
package ambience.ie.importdata

import ambience.SystemScheduler
import ambience.ie.db.ImportDB
import ambience.importdata.ImportModel._
import ambience.module.UserDB.User
import com.alvator.arch.{ Elixir, LoggingHelper2 }
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.Document

object RevertRunner extends LoggingHelper2 {
  implicit val scheduler: Scheduler = SystemScheduler.global
  lazy val importDB: ImportDB = Elixir.get[ImportDB]

  //-------------------------------------------------------------------------
  //Action
  //-------------------------------------------------------------------------
  def revert(user: User, req: ItemImportRequest): Task[Unit] = {
    log.info(s"ImportRunner [Revert] called with ${req.settings.size} import settings.")

    Task.sequence {
      req.settings.map { is ⇒ revert(user, is) }
    }.map { _ ⇒ () }
  }

  def revert(user: User, is: ItemImportSettings, doAudit: Boolean = true): Task[Unit] = {
    (is.action match {
      case "append"    ⇒ revertAppend(user, is)
      case "overwrite" ⇒ revertOverwrite(user, is)
      case _           ⇒ revertNew(user, is)
    }).map { _ ⇒ if (doAudit) AuditHelper.success(user, is, 0, true) }
  }

  def revertNew(user: User, is: ItemImportSettings): Task[Unit] =
    importDB.deleteCollection(is.database, is.collection)

  def revertAppend(user: User, is: ItemImportSettings): Task[Unit] =
    importDB.deleteData(is.database, is.collection, user, is.itemId.value)

  def revertOverwrite(user: User, is: ItemImportSettings): Task[Unit] = {
    val revertCol = getRevertCollectionName(is)
    for {
      // The live collection is cleared first, then the saved copy is written back into it, and the
      // copy is dropped only after that, so the prior data still exists if the restore step fails.
      _ ← importDB.clearData(is.database, is.collection)
      _ ← importDB.storeTempDataToCollection(
        is.database, is.collection, revertCol, user, identity[Document]
      ).lastL
      _ ← importDB.deleteTempCollection(revertCol)
    } yield ()
  }

  def getRevertCollectionName(is: ItemImportSettings): String =
    // Example: a temp collection named x-data-1 maps to x-revert-1, and a name without -data-
    // comes back unchanged.
    is.tempCollection.replace("-data-", "-revert-")
}
