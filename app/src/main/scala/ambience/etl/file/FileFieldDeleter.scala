/*
 * Deletes a file for each record, using a path stored in one of the record's fields, then logs the
 * result and passes the record on unchanged. build decodes the step's JSON into Info and hands it
 * to run. buildPanel and savePanel show and save that same Info through a one-field panel, which
 * defaults to the field "file".
 */
package ambience.etl.file

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.etl.serverui.PanelItem
import cats.implicits.catsSyntaxEither
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.{Debug, Error}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import java.nio.file.Files
import java.io.File
import scala.util.{Failure, Success, Try}

object FileFieldDeleter extends PanelBuilder with LoggingHelper2:

  // Model

  final case class Info(field: String = "file")

  // Builder

  val stepType: ETLStepType = ETLStepType("file.FileFieldDeleter")
  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success, run is partly applied with the context
    // and Info to form the flow.
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info)(_))

  // UI Panel Builder

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable JSON falls back to Info(), so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.text("field", "File Field", info.field))))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json):
                            Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Implementation

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval runs each log task before emitting its record, which keeps records in order.
    from.mapEval { doc =>
      val message =
        BsonETL.get(doc, info.field) match
          case Some(path: BsonString) => {
            val file = new File(path.getValue)
            val absPath = file.getAbsolutePath
            // Write access is checked before existence, so a restricted path reports an error even
            // when absent; a missing permitted file logs nothing.
            if (!FileCategory.canWrite(file)) Error(s"Can't access file $absPath - check folder restrictions")
            else if (!file.exists) LogMessage.None
            else if (!file.isFile) Error(s"Path $absPath is a not a file")
            else Try(Files.deleteIfExists(file.toPath)) match
              case Success(_) => LogMessage.Info(s"File $absPath deleted")
              case Failure(ex) => Error(s"File $absPath delete failed: $ex")
          }
          // A non-string value, such as a number, only logs at debug level and deletes nothing.
          case Some(other) => Debug(s"Expected string in field ${info.field}, got $other")
          case _ => Debug(s"Field ${info.field} not found")
      cxt.logT(message).as(doc)
    }
