/*
 * Deletes a configured directory as an ETL step and provides a panel to edit its path. build
 * decodes the step JSON into Info and plugs run into the flow, while buildPanel and savePanel read
 * and write that same Info JSON. run checks write access once, then for each passing record tries
 * the deletion, logs the outcome and emits the record unchanged.
 */
package ambience.etl.file

import java.io.File

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

import scala.util.{Failure, Success, Try}

object DirectoryDeleter extends PanelBuilder with LoggingHelper2 {
  final case class Info(dir: String = "")

  val stepType: ETLStepType = ETLStepType("file.DirectoryDeleter")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decode errors become a BuildError; success partially applies run into the flow function.
    step.json.as[Info].bimap(error(step), run(cxt) _)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to an empty path so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    Task {
      Panel(
        List(PanelItem.text("dir", "Directory", info.dir))
      )
    }
  }

  def savePanel(
    cxt: PanelBuilder.Context, step: ETLStep, results: Json
  ): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  def run(
    cxt: Builder.Context
  )(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val file = new File(info.dir)
    val absPath = file.getAbsolutePath

    if (FileCategory.canWrite(file)) {
      from.mapEval { doc =>
        // A directory that is already gone is not reported
        val msg: LogMessage =
          if (!file.exists) LogMessage.None
          else if (!file.isDirectory) LogMessage.Error(s"Path $absPath is not a directory")
          else {
            import better.files.FileExtensions

            // Runs for every record; once one deletion succeeds, later records find nothing and
            // log nothing.
            Try(file.toScala.delete()) match {
              case Success(_)  => LogMessage.Info(s"Directory $absPath deleted")
              case Failure(ex) => LogMessage.ErrorEx(s"Directory $absPath delete failed: $ex", ex)
            }
          }
        cxt.logT(msg).as(doc)
      }
    } else cxt.logStart(from, LogMessage.Error(s"Can't access directory $absPath - check restrictions"))
  }
}
