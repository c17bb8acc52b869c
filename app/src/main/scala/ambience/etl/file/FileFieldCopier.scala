/*
 * Runs an ETL step that copies a file for each record, reading the source and target paths from
 * two of the record's fields. An `Info` setting is decoded from the step's JSON to build the flow,
 * and also to render and save its settings panel. Each record's paths are read and checked with
 * helpers from `FileFieldMover` before the copy runs.
 */
package ambience.etl.file

import java.io.File
import java.nio.file.{Files, StandardCopyOption}

import ambience.etl.Builder.Context
import ambience.etl.file.FileFieldMover.{
  checkFrom,
  checkTo,
  getString
}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

object FileFieldCopier extends PanelBuilder with LoggingHelper2 {
  final case class Info(
    fromField: String = "",
    toField: String = "",
    overwrite: Boolean = false
  )

  val stepType = ETLStepType("file.FileFieldCopier")

  /**
   * A decode failure becomes a `BuildError` through `error`; on success, `Info` is partly applied
   * to `run` to give the flow.
   */
  def build(cxt: Context, step: ETLStep): BuildError Either BsonFlow =
    step.json
      .as[Info]
      .bimap(err => error(step, err), run(cxt))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the JSON fails to decode, `Info()` defaults are shown: empty field names and overwrite
    // off.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val from      = PanelItem.text("fromField", "From Field", info.fromField)
    val to        = PanelItem.text("toField", "To Field", info.toField)
    val overwrite = PanelItem.checkbox("overwrite", "Overwrite", info.overwrite)

    Task(Panel(List(from, to, overwrite)))
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode failure gives circe's message; on success the step's JSON is replaced by the
    // re-encoded `Info`.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // `mapEval` handles records one at a time, in stream order.
    from.mapEval(copyFile(cxt, info))

  def copyFile(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    // The `Either` stops at the first `Left`, so a missing source field skips every later check.
    val parts = for {
      from <- getString(doc, info.fromField)
      _    <- checkFrom(from)
      to   <- getString(doc, info.toField)
      _    <- checkTo(to, info.overwrite)
    } yield (from, to)

    parts match {
      // After the copy the original record is emitted.
      case Right((from, to)) => copyFile(cxt, from, to, info.overwrite).as(doc)
      case Left(msg)         => cxt.logRecord(doc, msg)
    }
  }

  def copyFile(cxt: Context, from: String, to: String, overwrite: Boolean): Task[Unit] =
    (for {
      fromFile <- Task(new File(from))
      toFile   <- Task(new File(to))
      _        <-
        cxt.logT(
          LogMessage.Debug(
            s"Copying ${fromFile.getAbsolutePath} to ${toFile.getAbsolutePath} (overwrite=$overwrite)"
          )
        ).map { _ =>
          // ensure the target directory exists before copying
          toFile.getAbsoluteFile.getParentFile.mkdirs()
          // Without overwrite, `Files.copy` throws if the target exists, and the recovery below
          // catches it.
          if (overwrite)
            Files.copy(fromFile.toPath, toFile.toPath, StandardCopyOption.REPLACE_EXISTING)
          else Files.copy(new File(from).toPath, new File(to).toPath)
        }
    } yield ()).onErrorRecoverWith {
      // Copy failures are logged and swallowed, so the stream goes on and the record is still
      // emitted.
      case ex: Throwable => cxt.logT(LogMessage.Error("Copy error: " + ex))
    }
}
