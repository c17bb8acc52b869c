/*
 * Loads a file's contents into each record passing through an ETL step. For each record, the path
 * is read from a configured field, which defaults to "file". build merges the step's JSON over the
 * defaults to get Info, then returns a flow that runs load on each record in order via mapEval.
 * buildPanel and savePanel edit that same Info through a panel with a single text item.
 */
package ambience.etl.file

import java.io.File

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl._
import ambience.panel.Panel
import cats.syntax.either._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}

import scala.util.{Failure, Success, Try}

/**
  * Reads from file named in the "field"
  * and puts the file contents in a bytes array in the output.
  */

object FileFieldReader extends PanelBuilder with LoggingHelper2 {
  final case class Info(field: String = "file")

  val InfoJson: Json = Info().asJson

  val stepType: ETLStepType = ETLStepType("file.FileFieldReader")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // deepMerge lets keys in step.json override the defaults, so a step whose JSON is {} reads the
    // path from "file".
    val json = InfoJson.deepMerge(step.json)

    json.as[Info].bimap(
      error(step),
      info => { (from: Observable[ETLRecord]) => run(cxt)(info)(from) }
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that does not decode falls back to the default Info instead of failing the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.text("field", "File Field", info.field))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
  }

  def run
      (cxt: Context)(info: Info)
      (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.mapEval(load(cxt, info))
  }

  def load(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    doc.get[BsonString](info.field) match {
      case Some(filename) =>
        val file = new File(filename.getValue)
        // Paths that FileCategory refuses are logged through logRecord and are not read.
        if (FileCategory.canRead(file)) {
          doRead(cxt, file, doc)
        } else
          cxt.logRecord(
            doc, LogMessage.Error("Can't access file " +
                                  file.getAbsolutePath +
                                  " - check folder restrictions"))

      case None           =>
        // Records without the field pass through unchanged.
        Task.now(doc)
    }
  }

  def doRead(cxt: Context, file: File, doc: ETLRecord): Task[ETLRecord] = {
    for {
      _     <- cxt.logT(LogMessage.Info("Loading " + file.getAbsolutePath))
      // A read failure is logged and yields an empty byte array, so the record still gets its
      // filename and mimeType, with zero bytes.
      bytes <- Try(com.alvator.arch.enrichFile(file).data) match {
        case Success(bytes) => cxt.logT(LogMessage.Info("Loaded " + bytes.length + " bytes")).as(bytes)
        case Failure(err)   => cxt.logT(LogMessage.ErrorEx("Can't read file " + err, err)).as(Array.emptyByteArray)
      }
    } yield {
      doc.updated(
        "filename" -> BsonString(file.getName),
        "bytes"    -> BsonBinary(bytes),
        "mimeType" -> BsonString(FileCategory.getMimeType(file).value)
      )
    }
  }
}
