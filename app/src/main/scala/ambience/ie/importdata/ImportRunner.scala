/*
 * Runs item imports as Monix tasks: for each import setting it may back up and clear the target
 * collection, copies temp data into it through a per-document transform, then may create a
 * dataset. A failure while copying or creating the dataset is audited and triggers a revert.
 * Settings in one request run through Task.sequence, one after another, with results kept in
 * order.
 */
package ambience.ie.importdata

import ambience.SystemScheduler
import ambience.api.Datasets.Name
import ambience.ie.db.ImportDB
import ambience.importdata.ImportModel._
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.mongodb.MongoBulkWriteException
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.collection.immutable.Document

object ImportRunner extends LoggingHelper2 {

  implicit val scheduler: Scheduler = SystemScheduler.global

  lazy val importDB: ImportDB = Elixir.get[ImportDB]

  def run(user: User, req: ItemImportRequest): Task[List[Result]] = {
    log.info(s"ImportRunner [Import] called with ${req.settings.size} import settings.")
    val tasks: List[Task[Result]] = req.settings.map(s => run(user, s))
    Task.sequence(tasks)
  }

  def run(user: User, importSettings: ItemImportSettings): Task[Result] = {
    log.info(s"ImportRunner called for file ${importSettings.fileInfo.fileName} with action: ${importSettings.action}")
    preProcess(user, importSettings)
      .flatMap(_ => runStoreData(user, importSettings))
  }

  /**
   * Only the exact action string "overwrite" triggers a backup; any other action, including
   * unknown ones, goes straight to storing.
   */
  def preProcess(user: User, importSettings: ItemImportSettings): Task[Unit] = {
    importSettings.action match {
      case "overwrite" => setupRevert(user, importSettings)
      case _  => Task.now(())
    }
  }

  /**
   * Order matters: the revert collection is emptied, the target is copied into it, and only after
   * that copy completes is the target cleared; a copy stream that emits nothing logs a count of 0.
   */
  def setupRevert(user: User, is: ItemImportSettings): Task[Unit] = {
    val revertCol: String = RevertRunner.getRevertCollectionName(is)
    for {
      _ <- importDB.deleteTempCollection(revertCol)
      countOpt <- importDB.storeCollectionToTempData(is.database, is.collection, revertCol, user).headOptionL
      _ = log.info(s"${countOpt.getOrElse(0L)} docs written to revert collection $revertCol.")
      _ <- importDB.clearData(is.database, is.collection)
    } yield ()
  }

  def runStoreData(user: User, is: ItemImportSettings): Task[Result] = {
    val fn = buildTransformFn(user ,is)
    importDB.storeTempDataToCollection(is.database, is.collection, is.tempCollection, user, fn)
      .lastL
      .flatMap(count => createDataset(user, is).flatMap {
        case Left(msg) => handleRevert(user, msg, is)
        case Right(_) =>
          log.info(s"ImportRunner imported $count documents")
          AuditHelper.success(user, is, count, false)
          Task(ImportSuccess(is, count))
      })
      .onErrorRecoverWith {
        case ex: MongoBulkWriteException =>
          handleRevert(user, Util.buildItemDuplicateIdErrorMsg(is, ex), is)
        case ex: Exception =>
          handleRevert(user, ex.getMessage, is)
      }
  }

  def handleRevert(user: User, msg: String, is: ItemImportSettings): Task[Result] = {
    val res = ImportFailure(is, msg)
    AuditHelper.fail(user, is, res.msg)
    // The failure result is returned only after the revert task completes; the revert's own value
    // is discarded.
    RevertRunner.revert(user, is, false).map(_ => res)
  }

  def buildTransformFn(user: User, is: ItemImportSettings): Document => Document = doc =>
    (new DocumentTransformer(user, is)).transform(doc)

  def createDataset(user: User, is: ItemImportSettings): Task[Either[String, Unit]] = {
    is.dataset match {
      case Some(name) => DatasetHelper.create(user, Name(name), is)
      case None => Task.now(Right(()))
    }
  }
}
