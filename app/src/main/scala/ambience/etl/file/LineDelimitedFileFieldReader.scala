/*
 * Turns each incoming record into one record per line of the file named in one of its fields.
 * build decodes the step's JSON into Info and plugs run into the flow, while the panel methods
 * show and store the field name. run looks up the field and checks FileCategory.canRead; readable
 * files are streamed through loadFile and loadLines, and any other case logs a message and passes
 * the record on unchanged.
 */
package ambience
package etl
package file

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.generic.auto._
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonString}

object LineDelimitedFileFieldReader extends PanelBuilder with LoggingHelper2 {
  final case class Info(field: String = "file")

  override val stepType: ETLStepType = ETLStepType("file.LineDelimitedFileFieldReader")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)
    )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Malformed step JSON falls back to the default field "file", so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(List(PanelItem.text("field", "File Field", info.field)))
    }
  }

  override def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes the circe error message; on success the step's json is replaced
    // with the re-encoded Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.flatMap { doc =>

      BsonETL.get(doc, info.field) match {
        case Some(filename: BsonString) =>
          val file = new java.io.File(filename.getValue)

          if (FileCategory.canRead(file)) loadFile(cxt, doc, file)
          else
            // An unreadable file is logged as an error, and the original record continues
            // downstream instead of failing the stream.
            Observable.fromTask(
              cxt
                .logT(LogMessage.Error(s"Can't access file ${file.getAbsolutePath} - check folder restrictions"))
                .as(doc)
            )
        // Covers a missing field and a non-string value such as an integer.
        case _ =>
          Observable.fromTask(cxt.logT(LogMessage.Debug(s"${info.field} is not a string")).as(doc))
      }
    }

  // Emits one record per line, tagged with the file name and a 1-based line number
  def loadFile(cxt: Context, doc: ETLRecord, file: java.io.File): Observable[ETLRecord] = {
    val path = file.getAbsolutePath
    for {
      _ <- Observable.fromTask(cxt.logT(LogMessage.Info(s"Loading $path")))
      ret <- loadLines(cxt, file).zipWithIndex.map {
        case (line, idx) =>
          // zipWithIndex counts from 0, so the third line (idx 2) gets lineNo 3; only the file's
          // name, not its path, is stored.
          doc.updated("filename" -> BsonString(file.getName), "line" -> BsonString(line), "lineNo" -> BsonInt32(idx.toInt + 1))
      }
    } yield ret
  }

  def loadLines(cxt: Context, file: java.io.File): Observable[String] = {
    val path = file.getAbsolutePath
    for {
      _ <- Observable.fromTask(cxt.logT(LogMessage.Info(s"Loading $path")))
      ret <-
      Observable.fromLinesReader(
        Task(new java.io.BufferedReader(new java.io.FileReader(file)))
      )
    } yield ret
  }
}
