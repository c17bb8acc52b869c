/*
 * Wraps an import step that concrete handlers supply through runImpl with logging, timing and
 * error translation, reducing its result to Either[String, Unit]. run calls runImpl and maps a
 * MongoBulkWriteException to a duplicate-id message and any other Exception to its message.
 * Success logs elapsed time and count, while Failure returns Right silently. Implementations share
 * the lazily resolved ImportDB, config, batch size and parallelism.
 */
package ambience.ie.importdata

import ambience.SystemScheduler.global
import ambience.ie.db.ImportDB
import ambience.ie.importdata.StoreDataHandler.{Context, Failure, StoreResult, Success}
import ambience.ie.importdata.Util.buildFileDuplicateIdErrorMsg
import ambience.module
import ambience.module.ProjectConfig
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity.FileUploadItem
import com.mongodb.MongoBulkWriteException
import monix.eval.Task
import monix.execution.Scheduler

trait StoreDataHandler extends LoggingHelper2 {
  implicit val scheduler: Scheduler = global

  lazy val importDB: ImportDB = Elixir.get[ImportDB]
  lazy val projectConfig: module.ProjectConfig = Elixir.get[ProjectConfig]
  lazy val batchSize: Int = projectConfig.pc.getInt("import.batch-size")
  lazy val parallelism: Int = projectConfig.pc.getInt("import.parallelism")

  def run(cxt: Context): Task[Either[String, Unit]] = {
    val start = System.currentTimeMillis()
    // Any password is logged as "***"; None stays None.
    log.info(s"Import request received ${cxt.copy(password = cxt.password.map(_ => "***"))})")
    // The catch covers exceptions thrown while building the Task, and onErrorRecover covers those
    // raised when it runs; both branches map errors the same way.
    val result = try runImpl(cxt).onErrorRecover {
      case ex: MongoBulkWriteException =>
        log.warn(ex.getMessage)
        Left(buildFileDuplicateIdErrorMsg(cxt, ex))
      // Throwables that are not Exceptions are not recovered and propagate.
      case ex: Exception =>
        Left(ex.getMessage)
    } catch {
      case ex: MongoBulkWriteException =>
        log.warn(ex.getMessage)
        Task(Left(buildFileDuplicateIdErrorMsg(cxt, ex)))
      case ex: Exception =>
        Task(Left(ex.getMessage))
    }
    result.map {
      case Left(msg) =>
        log.error(s"Import failed. $msg")
        Left(msg)
      case Right(Success(total)) =>
        val stop = System.currentTimeMillis()
        log.info(s"Import completed. Elapsed time: ${stop - start}ms. count: $total")
        Right(())
      // Failure still yields Right, so the caller sees no error and nothing is logged.
      case Right(Failure()) =>
        Right(())
    }
  }

  def runImpl(cxt: Context): Task[Either[String, StoreResult]]
}

object StoreDataHandler {

  final case class Context
  (
    user: User,
    fileName: String,
    file: FileUploadItem,
    tempCltnName: String,
    password: Option[String] = None
  )

  /**
   * Supporting file types
   */
  val jsonExts: List[String] = List("jsonl", "ndjson")
  val bsonExts: List[String] = List("bson", "ubj")

  /**
   * Result of storing the imported data
   */
  sealed trait StoreResult {
    def count: Long
  }

  case class Success(count: Long) extends StoreResult

  /**
   * Failure always reports a count of 0.
   */
  case class Failure() extends StoreResult {
    def count: Long = 0L
  }
}
