/*
 * Attaches one file's contents to every record passing through an ETL stream. build decodes the
 * step's JSON into Info and returns run with the context and info already applied. run checks the
 * file is readable, then adds filename, bytes and mimeType fields to each record. buildPanel and
 * savePanel move the file field between the step JSON and a UI panel.
 */
package ambience.etl.file

import java.io._
import ambience.etl._, Builder._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import com.alvator.arch.{LogMessage => LM, _}

object FileReader extends PanelBuilder with LoggingHelperT {
  final case class Info(file: String = "")

  val stepType = ETLStepType("file.FileReader")

  /**
   * A decode failure becomes a BuildError through error(step).
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(error(step), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that cannot be decoded falls back to an empty file name, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(
        List(PanelItem.text("file", "File", info.file, loadChoices()))
      )
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: io.circe.Json): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson)
        )
    }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val file = new File(info.file)
    val path = file.getAbsolutePath
    if (FileCategory.canRead(file)) {
      // memoized so the file is read once and shared by every incoming record
      val tBytes = loadBytes(cxt, file).memoize
      from.flatMap(
        doc =>
          Observable.fromTask(
            tBytes.map(
              bytes =>
                doc.updated(
                  "filename" -> BsonString(file.getName),
                  "bytes" -> BsonBinary(bytes),
                  "mimeType" -> BsonString(FileCategory.getMimeType(file).value)
                )
            )
          )
      )
    } else {
      // An unreadable file means no record is enriched; the incoming stream goes to cxt.logStart
      // with an error message instead.
      cxt.logStart(from, LM.Error(s"Can't access file $path - check folder restrictions"))
    }
  }

  def loadBytes(cxt: Context, file: File): Task[Array[Byte]] = {
    val path = file.getAbsolutePath
    log.infoElapsedTimeT(s"Loading $path") {
      for {
        _ <- cxt.logT(LM.Info(s"Loading $path"))
        // A read failure is logged and yields an empty array, so records get a zero-length bytes
        // field rather than a failed stream.
        ret <- scala.util.Try(file.data) match {
                case scala.util.Success(bytes) =>
                  cxt.logT(LM.Info(s"Loaded ${bytes.length} bytes")).as(bytes)
                case scala.util.Failure(err) =>
                  cxt.logT(LM.ErrorEx(s"Can't read file $err", err)).as(Array[Byte]())
              }
      } yield ret
    }
  }

  /**
   * Offers at most 100 readable-file URLs, stripped of "file:" and URL-decoded, e.g.
   * "file:my%20doc.txt" becomes "my doc.txt".
   */
  def loadChoices(): List[String] =
    DataInUrl
      .load(FileCategory.FileReadable, "")
      .take(100)
      .map(_.stripPrefix("file:"))
      .map(java.net.URLDecoder.decode(_, "UTF-8"))
}
