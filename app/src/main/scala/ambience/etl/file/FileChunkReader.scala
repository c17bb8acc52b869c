/*
 * An ETL step that turns each incoming record into a stream of records, each carrying the next
 * byte chunk of one configured file, plus its file name, chunk index and MIME type. build decodes
 * the step's JSON into Info and returns the flow from run. buildPanel and savePanel move the same
 * Info to and from an editing panel. If the file cannot be read, the input records pass through
 * unchanged and an error is logged.
 */
package ambience.etl.file

import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelperT
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import java.io.{File, FileInputStream}
import java.net.URLDecoder
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object FileChunkReader extends PanelBuilder with LoggingHelperT {

  /**
   * buildPanel falls back to these defaults when the step JSON does not decode. The default
   * chunkKb of 1024 gives chunks of 1024 * 1024 bytes.
   */
  final case class Info(
      file: String = "",
      chunkKb: Int = 1 * 1024
  )

  final case class Chunk(idx: Int, bytes: Array[Byte])

  val stepType: ETLStepType = ETLStepType("file.FileChunkReader")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val file = PanelItem.text("file", "File", info.file, loadChoices())
    val size = PanelItem.integer("chunkKb", "Chunk Size (kb)", info.chunkKb)

    Task(Panel(List(file, size)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val file = new File(info.file)

    if (FileCategory.canRead(file))
      // Every upstream record reads the whole file again. With two inputs and a three-chunk file,
      // six records are emitted, each a copy of its source record plus the chunk fields.
      from.flatMap { doc =>
        val mimeType = BsonString(FileCategory.getMimeType(file).value)
        loadBytes(cxt, file, info.chunkKb).map { chunk =>
          doc.updated("filename" -> file.getName, "bytes" -> chunk.bytes, "chunkIdx" -> chunk.idx, "mimeType" -> mimeType)
        }
      }
    else
      cxt.logStart(from, LogMessage.Error(s"Can't access file ${file.getAbsolutePath} - check folder restrictions"))
  }

  // Streams the file in blocks of chunkKb kilobytes, numbering each block
  def loadBytes(cxt: Builder.Context, file: File, chunkKb: Int): Observable[Chunk] = {
    val use = cxt.logT(LogMessage.Info("Reading " + file.getAbsolutePath)).as(new FileInputStream(file))
    // Each element holds at most chunkKb * 1024 bytes. zipWithIndex counts from 0 as a Long, which
    // is narrowed to Int.
    Observable
        .fromInputStream(use, chunkKb * 1024)
        .zipWithIndex
        .map { case (bytes, idx) => Chunk(idx.toInt, bytes) }
  }

  def loadChoices(): List[String] = {
    // Keeps at most 100 readable file URLs, strips "file:" from each and URL-decodes them into
    // panel choices.
    DataInUrl.load(FileCategory.FileReadable, "").take(100).map(_.stripPrefix("file:")).map(URLDecoder.decode(_, "UTF-8"))
  }

}
