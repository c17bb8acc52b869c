/*
 * Streams one export's aggregation results into a temporary file as newline-delimited JSON,
 * passing each document through discardFn first. Batches are written as they arrive. On completion
 * the file is closed and its info is returned; any failure gives a Left message.
 */
package ambience.ie.exportdata

import java.nio.file.Path

import ambience.exportdata.ExportInfo
import ambience.ie.exportdata.ExportHandler.ExportFileInfo
import com.alvator.arch.{LoggingHelper2, enrichFile, enrichOutputStream}
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

//==============================================================================
class ExportJSON(
  uuid: String, discardFn: Document => Document) extends ExportBuilder with LoggingHelper2 {
//------------------------------------------------------------------------------

  val bufferSize      = 1000
  val writeBufferSize = 1024 * 1024
  val ext             = "json"

//------------------------------------------------------------------------------

  def run(info: ExportInfo): Task[Either[String, ExportFileInfo]] = {
    val path = createTempFile(ext)

    try {
      // The file is opened when run is called, before the returned Task executes.
      val out = path.toFile.output.buffered(writeBufferSize).utf8

      log.info(s"[$uuid] ExportJSON running")
      log.info(s"[$uuid] Writing to temp file ${path.toAbsolutePath}")

      exportDB
        .getAggregate(info)
        .bufferIntrospective(bufferSize)
        .map (batch => {
          batch foreach (doc => {
            // One document per line, so the file is JSON lines rather than a single array.
            out.write(discardFn(doc).toJson)
            out.write("\n")
          })
          // Batch sizes are summed into one total that is emitted on completion.
          batch.size
        })
        .sum
        .map(total => {
          log.info(s"[$uuid] $total records written")
          // Flushing before closing makes sure buffered bytes reach the file before its info is
          // built.
          out.flush()
          out.close()
          Right(buildFileInfo(info.exportId, path))
        })
        .onErrorRecover {
          case ex: Exception =>
            log.error(ex)
            out.close()
            // getMessage may be null, so the exception's toString is used instead.
            Left(Option(ex.getMessage).getOrElse(ex.toString))
        }
        .lastL
    }
    catch { case ex: Exception =>
      // This catch handles failures while opening the file or building the pipeline; errors during
      // streaming go through onErrorRecover.
      Task.now(Left(Option(ex.getMessage).getOrElse(ex.toString)))
    }
  }
}
