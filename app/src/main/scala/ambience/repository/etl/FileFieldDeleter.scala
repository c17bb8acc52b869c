/*
 * Defines an ETL step that deletes, for each record, the file whose path is held in a configured
 * field. The step's JSON decodes to Info, which build turns into a flow and the panel methods show
 * and save. Each record goes through getFile and then deleteFile, and the message that ends that
 * chain, success or failure, is logged against the record.
 */
package ambience.repository.etl

import cats.data._
import cats.implicits._

import org.bson.BsonString
import _root_.io.circe.generic.auto._
import _root_.io.circe.syntax._
import _root_.io.circe.Json
import monix.eval.Task

import com.alvator.arch.{LogMessage, LoggingHelper2, Path}

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel

object FileFieldDeleter extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("repository.FileFieldDeleter")

  final case class Info(fileField: String = "")

  /**
   * A decode failure becomes a BuildError; otherwise the decoded Info configures the flow from
   * run.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info]
      .leftMap(error(step)(_))
      .map(run(cxt))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to Info(), so the panel opens with an empty field instead
    // of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      import info._
      Panel(List(PanelItem.text("fileField", "File Path Field", fileField)))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json):
      Task[Either[String, ETLStep]] =
    Task {
      results.as[Info]
        .leftMap(_.message)
        .map(info => step.copy(json = info.asJson))
    }

  // Deletes the file named in each record and logs the outcome against that record
  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    _.mapEval(doc => {
      type Result[T] = EitherT[Task, LogMessage, T]

      val result: Result[LogMessage] = for {
        // A Left from getFile short-circuits, so deleteFile runs only when a string path was
        // found.
        path <- EitherT(Task(getFile(info, doc)))
        result <- EitherT(deleteFile(cxt, path))
      } yield result

      result.value
        .map(_.merge)
        .flatMap(msg => {
          // Only Error and ErrorEx messages add _error; Debug messages from left and Info messages
          // from right leave the record unchanged.
          val doc2 = msg match {
            case LogMessage.Error(s) => doc.updated("_error" -> s)
            case LogMessage.ErrorEx(s, _) => doc.updated("_error" -> s)
            case _ => doc
          }
          cxt.logRecord(doc2, msg)
        })
    })

  def getFile(info: Info, doc: ETLRecord): Either[LogMessage, Path] =
    BsonETL.get(doc, info.fileField) match {
      case Some(filename: BsonString) => Right(Path(filename.getValue))
      case Some(wrongType) =>
        left(s"Expected string filename ${info.fileField}, got: $wrongType")
      case None => left(s"Missing string filename ${info.fileField}")
    }

  def deleteFile(cxt: Builder.Context, path: Path): Task[Either[LogMessage, LogMessage]] =
    RepositoryCategory.repository.deleteFileT(cxt.user, path).map(
      if (_) right(path) else left("Delete failed")
    )

  def right[L](path: Path): Either[L, LogMessage] =
    Right(LogMessage.Info(s"File $path deleted"))

  def left[R](msg: String): Either[LogMessage, R] =
    Left(LogMessage.Debug(msg))
}
