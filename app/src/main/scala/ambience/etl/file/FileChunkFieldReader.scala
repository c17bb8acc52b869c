/*
 * An ETL step that reads a file path from a string field of each record and emits one copy of that
 * record for each block of the file's bytes, tagged with the block index and the file's mime type.
 * Records with no string path or an unreadable file yield a logged error instead. build decodes
 * the step JSON into Info and hands it to run, while buildPanel and savePanel edit the two
 * settings.
 */
package ambience.etl.file

import ambience.etl.Builder.Context
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.LogMessage.Error as ErrorMsg
import com.alvator.arch.LogMessage.Info as InfoMsg
import com.alvator.arch.LoggingHelperT
import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

import java.io.{File, FileInputStream}

object FileChunkFieldReader extends PanelBuilder, LoggingHelperT:
  /**
   * buildPanel falls back to these defaults when the step JSON fails to decode.
   */
  final case class Info(fileField: String = "", chunkKb: Int = 1024)
  final case class Chunk(idx: Int, bytes: Array[Byte])

  val stepType = ETLStepType("file.FileChunkFieldReader")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    for
      // A decode failure becomes a BuildError, so no flow is built.
      info <- step.json.as[Info].left.map(error(step, _))
    yield
      run(cxt)(info)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].getOrElse(Info())
    import PanelItem.*
    val file = text("fileField", "File Field", info.fileField)
    val size = integer("chunkKb", "Chunk Size (kb)", info.chunkKb)
    Task(Panel(List(file, size)))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      for
        info <- results.as[Info].left.map(_.message)
      yield
        step.copy(json = info.asJson)
    }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    import info.*

    // flatMap lets one input record expand into many chunk records or one log result.
    from.flatMap { doc =>
      doc.get[BsonString](fileField).map(_.getValue) match
        case Some(filename) =>
          val file = File(filename)
          val path = file.getAbsolutePath
          if FileCategory canRead file then
            // The mime type is worked out once per file and shared by every chunk.
            val mimeType = BsonString(FileCategory.getMimeType(file).value)
            loadBytes(cxt, file, chunkKb) map { chunk =>
              doc.updated("bytes" -> chunk.bytes, "chunkIdx" -> chunk.idx, "mimeType" -> mimeType)
            }
          else
            // The failure is reported through logRecord rather than raised.
            Observable.fromTask(cxt.logRecord(doc, ErrorMsg(s"Can't access file $path - check folder restrictions")))
        case None =>
          val err = ErrorMsg(s"No string file field '$fileField' provided")
          Observable.fromTask(cxt.logRecord(doc, err))
    }

  // Streams the file in blocks of chunkKb kilobytes, numbering each block in order
  def loadBytes(cxt: Context, file: File, chunkKb: Int): Observable[Chunk] =
    // The log message is written before the Task yields the opened stream.
    val use = cxt.logT(InfoMsg(s"Reading ${file.getAbsolutePath}")).as(FileInputStream(file))
    // The read buffer is chunkKb * 1024 bytes, so 1024 gives 1,048,576. zipWithIndex gives Long
    // indices, which are narrowed to Int.
    Observable.fromInputStream(use, chunkKb * 1024).zipWithIndex
      .map { (bytes, idx) => Chunk(idx.toInt, bytes) }
