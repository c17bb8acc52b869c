/*
 * Appends the binary "bytes" field of each record to a file whose path is read from a configurable
 * string field, "file" by default. build decodes the step JSON into Info and yields a flow that
 * handles records one by one through the run overloads, ending in append. Records are always
 * passed on: a missing field only logs a warning, while a blocked, directory or failed write logs
 * and marks the record with an error.
 */
package ambience.etl.file

import java.io.File
import java.nio.file.{Files, StandardOpenOption}

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BuildError, BsonFlow, ETLRecord, ETLStep, ETLStepType, Builder, Flow}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{Error, ErrorEx, Warn}
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonBinary, BsonString, BsonValue}

import scala.util.{Failure, Success, Try}

/** Appends the binary 'bytes' field of each record to the file named by a string field
 *  {{{
 *    {
 *      "type": "file.FileFieldAppender",
 *      "field": "Field holding the path of the file to append to, default is 'file'"
 *    }
 *
 *  }}}
 */
object FileFieldAppender extends PanelBuilder with LoggingHelper2 {

  final case class Info(field: String = "file")

  /**
   * Defaults used as the base of deepMerge in build, so a step JSON of {} decodes to field "file"
   * and {"field":"path"} to "path".
   */
  val InfoJson = Info().asJson

  /**
   * Emits the binary of each record holding a BsonBinary "bytes" field and drops records without
   * one.
   */
  val getBytes: Flow[ETLRecord, BsonBinary] =
    _.flatMap {
      _.get[BsonValue]("bytes") match {
        case Some(bin: BsonBinary) => Observable.now(bin)
        case _                     => Observable.empty
      }
    }

  val stepType = ETLStepType("file.FileFieldAppender")

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {

    // Undecodable step JSON falls back to the defaults.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.text("field", "Field", info.field))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes Left with the circe message; otherwise the step keeps the
    // re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (InfoJson.deepMerge(step.json))
      .as[Info].bimap(error(step), run(cxt))

  def run(cxt: Context)(info: Info): BsonFlow =
    // mapEval runs each record's Task before the next record starts, so appends happen in stream
    // order.
    from => from.mapEval(run(cxt, info))

  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    BsonETL.get(doc, info.field) match {
      // A missing or non-string field only logs a warning and passes the record on.
      case Some(filepath: BsonString) => run(cxt, info, new File(filepath.getValue), doc)
      case _                          => cxt.logRecord(doc, Warn(s"No string field ${info.field} available"))
    }

  def run(cxt: Builder.Context, info: Info, file: File, doc: ETLRecord): Task[ETLRecord] =
    // The config check comes before any directory creation or write.
    if (!FileCategory.canWrite(file)) {
      val msg = "Write disallowed by config: " + file.getAbsolutePath
      cxt.logT(Error(msg)).as(Builder.withError(doc, msg))
    } else if (file.isDirectory) {
      val msg = "Can't append to " + file.getAbsolutePath + " - it is a directory"
      cxt.logT(Warn(msg)).as(Builder.withError(doc, msg))
    } else
      doc.get[BsonBinary]("bytes") match {
        case Some(bytes) =>
          // Option guards a null parent; the mkdirs result is ignored, so a failure shows up in
          // append.
          Option(file.getAbsoluteFile.getParentFile).foreach(_.mkdirs)
          for {
            _   <- cxt.logT(LogMessage.Info("Opening " + file.getAbsolutePath))
            ret <- append(cxt, file, bytes.getData, doc)
          } yield ret
        case None =>
          cxt.logRecord(doc, Warn("No bytes available"))
      }

  def append(cxt: Context, file: File, bytes: Array[Byte], doc: ETLRecord): Task[ETLRecord] =
    // CREATE with APPEND makes the file if absent and otherwise adds to its end; Try turns a
    // thrown exception into a logged error record.
    Try(Files.write(file.toPath, bytes, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
           StandardOpenOption.APPEND)) match {
      case Success(_) =>
        Task.now(doc)
      case Failure(ex) =>
        val msg = "Can't append to " + file.getAbsolutePath + ": " + ex
        cxt.logT(ErrorEx(msg, ex)).as(Builder.withError(doc, msg))
    }
}
