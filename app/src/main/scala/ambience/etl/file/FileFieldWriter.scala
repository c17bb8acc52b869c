/*
 * Writes each record's binary "bytes" field to a file whose path is read from a configurable
 * record field, which defaults to "file", and passes the record on. The panel methods edit that
 * field name, and build decodes it from the step's JSON into a per-record flow. Each record is
 * checked in turn for write permission, that the target is not a directory, and that bytes are
 * present; parent directories are created before writing. Refusals and write failures are logged
 * and the record is marked with withError rather than halting the stream.
 */
package ambience
package etl
package file

import ambience.bson.BsonETL._
import ambience.etl.Builder.{Context, withError}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.{Context => PBCxt}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.{Error, ErrorEx, Warn}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import java.io.File
import java.nio.file.Files
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonBinary, BsonString}
import scala.util.{Failure, Success, Try}

object FileFieldWriter extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("file.FileFieldWriter")

  final case class Info(
    field: String = "file"
  )

  /**
   * Defaults that build merges underneath the step's JSON.
   */
  val InfoJson = Info().asJson

  // Emits the binary "bytes" field of each record, skipping records without one
  val getBytes: Flow[ETLRecord, BsonBinary] = _.flatMap { doc =>
    doc.get("bytes") match {
      case Some(bin: BsonBinary) => Observable.now(bin)
      case _ => Observable.empty
    }
  }

  def buildPanel(cxt: PBCxt, step: ETLStep): Task[Panel] = {
    // Step JSON that fails to decode falls back to the default Info, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(List(
        PanelItem.text("field", "Field", info.field)
      ))
    }
  }

  def savePanel(cxt: PBCxt, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Values in step.json win over the defaults; for example, {} decodes to field "file".
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(error(step,_), run(cxt))
  }

  def run(cxt: Context)(info: Info): BsonFlow =
    // mapEval runs one record's write task at a time, in stream order.
    _.mapEval(run(cxt, info)(_))

  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    // A missing or non-string path field only logs a warning; nothing is written.
    get(doc, info.field) match {
      case Some(filepath: BsonString) => run(cxt,info, new File(filepath.getValue),doc)

      case _ => cxt.logRecord(doc, Warn(s"No string field ${info.field} available"))
    }

  def run(cxt: Context, info: Info, file: File, doc: ETLRecord): Task[ETLRecord] = {
    if (!FileCategory.canWrite(file)) {
      val msg = s"Write disallowed by config: " + file.getAbsolutePath
      cxt.logT(Error(msg)).as(withError(doc, msg))
    } else if (file.isDirectory) {
      val msg = s"Can't write to ${file.getAbsolutePath} - it is a directory"
      cxt.logT(Warn(msg)).as(withError(doc, msg))
    } else doc.get[BsonBinary]("bytes") match {
      case Some(bytes) =>
        // getParentFile can return null, hence the Option; the mkdirs result is ignored, so a
        // failure surfaces in write.
        Option(file.getAbsoluteFile.getParentFile) foreach(_.mkdirs())
        cxt.logT(LogMessage.Info(s"Opening ${file.getAbsolutePath}")) flatMap { _ =>
          write(cxt, file, bytes.getData, doc)
        }

      case None => cxt.logRecord(doc, Warn("No bytes available"))
    }
  }

  def write(cxt: Context, file: File, bytes: Array[Byte], doc: ETLRecord): Task[ETLRecord] = {
    // Files.write with no options creates the file or truncates an existing one.
    Try(Files.write(file.toPath, bytes)) match {
      case Success(_) => Task.now(doc)
      case Failure(ex) =>
        val msg = s"Can't write to ${file.getAbsolutePath}: $ex"
        cxt.logT(ErrorEx(msg, ex)).as(withError(doc, msg))
    }
  }
}
