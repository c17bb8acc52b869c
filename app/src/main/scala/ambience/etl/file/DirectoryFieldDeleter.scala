/*
 * Deletes the directory whose path is held in a configured record field, logs the outcome, and
 * passes every record on unchanged. build decodes the step's JSON into Info and partially applies
 * run to make the flow. buildPanel and savePanel move that one field name between a
 * single-text-item panel and the step JSON.
 */
package ambience.etl.file

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import ambience.etl.serverui.PanelItem
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import better.files.FileExtensions
import cats.implicits.*
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

import java.io.File
import scala.util.{Failure, Success, Try}

object DirectoryFieldDeleter extends PanelBuilder with LoggingHelper2:
  final case class Info(field: String = "")
  val stepType: ETLStepType = ETLStepType("file.DirectoryFieldDeleter")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success, run waits only for the record stream.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info)(_))

  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    // Missing or malformed JSON falls back to an empty field, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(List(
        PanelItem.text("field", "Directory Field", info.field)))
    }

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json):
      Task[Either[String, ETLStep]] = Task {
    // Invalid panel input returns circe's decode message as Left.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]):
      Observable[ETLRecord] =
    from.mapEval { doc =>
      // Write access is checked before existence, so a restricted missing path logs an error,
      // while an allowed missing one logs nothing. Try keeps a failed delete from ending the
      // stream. A non-string or absent field only logs at debug level.
      cxt.logT(BsonETL.get(doc, info.field) match
        case Some(path: BsonString) =>
          val file = File(path.getValue)
          val absPath = file.getAbsolutePath
          if !FileCategory.canWrite(file) then
            LogMessage.Error(s"Can't access directory $absPath - " +
                "check folder restrictions")
          else if !file.exists then LogMessage.None
          else if !file.isDirectory then
            LogMessage.Error(s"Path $absPath is a not a directory")
          else
            Try(file.toScala.delete()) match
              case Success(_) =>
                LogMessage.Info(s"Directory $absPath deleted")
              case Failure(ex) =>
                LogMessage.Error(s"Directory $absPath delete failed: $ex")
        case Some(other) =>
          LogMessage.Debug(s"Expected string in field ${info.field}, got $other")
        case None =>
          LogMessage.Debug(s"Field ${info.field} not found")
      ).as(doc)
    }
