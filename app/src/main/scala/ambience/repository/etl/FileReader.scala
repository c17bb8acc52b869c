/*
 * Attaches the contents of one repository file to every record that passes through an ETL step,
 * and provides panel handlers that show and save the step's file setting as JSON. build decodes
 * the step's JSON into Info and wires in run. run loads the file through loadBytes and either adds
 * it to each record or logs a warning.
 */
package ambience.repository.etl

import cats.implicits._
import cats.data.OptionT
import monix.eval.Task
import monix.reactive.Observable
import io.circe._, io.circe.syntax._
import io.circe.generic.auto._
import org.mongodb.scala.bson.{BsonString, BsonBinary}

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.{Path, LogMessage}
import ambience.etl._, Builder._
import ambience.panel._
import ambience.etl.serverui._
import ambience.repository.RepositoryModule
import RepositoryCategory._

object FileReader extends PanelBuilder with LoggingHelper2 {

  implicit val scheduler: monix.execution.Scheduler = monix.execution.Scheduler.global

  final case class Info (file: String = "")

  val stepType = ETLStepType("repository.FileReader")

  def build (cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error. A success returns run with its first
    // two arguments applied, so the flow maps input records to output records.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))

  def buildPanel (cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to Info(), so the panel still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(PanelItem.text("file", "File", info.file, Nil) :: Nil))
  }

  def savePanel (cxt: PanelBuilder.Context, step: ETLStep, results: Json):
  Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  def run (cxt: Context) (info: Info) (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // the file is read once and the result is shared by every record
    val tBytes = loadBytes(cxt, Path(info.file)).executeOn(RepositoryModule.io).memoize

    from.flatMap { doc =>
      Observable.fromTask(tBytes.flatMap {
        case Some (bytes) => Task.now(doc.updated(
          "filename" -> BsonString(info.file),
          "bytes" -> BsonBinary(bytes),
          "mimeType" -> BsonString(getMimeType(info.file).value)))
        // When loadBytes yields None, the record goes to cxt.logRecord with a warning instead of
        // being given the file's fields.
        case None => cxt.logRecord(doc, LogMessage.Warn(s"File ${info.file} not available"))
      })
    }
  }

  def loadBytes (cxt: Context, file: Path): Task[Option[Array[Byte]]] = {
    val ret: OptionT[Task, Array[Byte]] = for {
      // Wrapping the log result in Option means this step never stops the chain, so only a missing
      // user or file ends it with None.
      _ <- OptionT(cxt.logT(LogMessage.Info(s"Loading $file")).map(Option(_)))
      user <- OptionT(Helpers.user(cxt.credentials.owner))
      bytes <- OptionT(repository.readFileT(user, file).map(Option(_)))
    } yield bytes
    ret.value
  }
}
