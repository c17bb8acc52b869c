/*
 * Turns each incoming ETL record into one record per line of a configured text file, adding the
 * file name, the line text and a line number. The step's JSON config decodes to Info: build turns
 * it into a flow through run, and buildPanel and savePanel read and write it through a one-field
 * panel. If the file can't be read, run passes the input to cxt.logStart with an error message
 * instead of reading.
 */
package ambience.etl.file

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.{Context as PanelContext}
import ambience.etl.{BsonFlow, BuildError, DataInUrl, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.execution.atomic.AtomicInt
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonString}

import java.io.{BufferedReader, File}

object LineDelimitedFileReader extends PanelBuilder with LoggingHelper2:

  final case class Info(file: String = "")

  val stepType = ETLStepType("file.LineDelimitedFileReader")

  /**
   * A config decode failure becomes a BuildError through error(step); on success the step is a
   * function from the input stream to the output stream.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(
        error(step),
        { info => from => run(cxt)(info)(from) }
      )

  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    // Missing or undecodable config falls back to an empty file name, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(
        List(PanelItem.text("file", "File", info.file, loadChoices()))
      )
    }

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson)
        )
    }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    val file = File(info.file)
    val path = file.getAbsolutePath
    if FileCategory.canRead(file) then
      // The file is reread for every incoming record, so two inputs and a three-line file give six
      // outputs, numbered 1 to 3 for each input.
      from.flatMap { doc =>
        // line numbers restart at 1 for every incoming document
        val counter = AtomicInt(1)
        loadLines(cxt, file).map { line =>
          doc.updated(
            "filename" -> BsonString(file.getName),
            "line"     -> BsonString(line),
            "lineNo"   -> BsonInt32(counter.getAndIncrement())
          )
        }
      }
    else cxt.logStart(from, LogMessage.Error(s"Can't access file $path - check folder restrictions"))

  def loadLines(cxt: Context, file: File): Observable[String] =
    val path = file.getAbsolutePath
    for
      _   <- Observable.fromTask(cxt.logT(LogMessage.Info(s"Loading $path")))
      // The reader is built inside a Task, so the file is opened only when the stream runs, after
      // the log message.
      ret <- Observable.fromLinesReader(Task(BufferedReader(java.io.FileReader(file))))
    yield ret

  def loadChoices(): List[String] =
    import java.net.URLDecoder
    // Offers at most 100 entries, each with its "file:" prefix removed and URL-decoded, so
    // "file:my%20data.txt" becomes "my data.txt".
    DataInUrl.load(FileCategory.FileReadable, "").take(100).map(_.stripPrefix("file:"))
      .map(URLDecoder.decode(_, "UTF-8"))
