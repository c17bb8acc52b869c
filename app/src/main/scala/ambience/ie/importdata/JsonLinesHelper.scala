/*
 * Streams an input of concatenated JSON values into a temporary JSON Lines file, one compact value
 * per line, and returns that file wrapped as data bytes. The writer is closed before the error
 * handler deletes the file on failure.
 */
package ambience.ie.importdata

import java.io.File

import com.alvator.arch.{ FileDataBytes, SyncDataBytes }
import com.alvator.arch.LoggingHelper2
import com.alvator.json.JsonSplitter
import io.circe.parser._
import monix.eval.Task

object JsonLinesHelper extends LoggingHelper2 {

  import JsonSplitter._
  import java.io._
  import java.util.UUID._

  def run(in: InputStream): Task[Either[String, SyncDataBytes]] = {
    val tempFile = File.createTempFile(randomUUID.toString, ".jsonl")
    log.info(s"temp file $tempFile created for jsonl conversion")

    autoClose(new BufferedWriter(new FileWriter(tempFile, true))) { out ⇒
      split(in)
        .map {
          case Chunk(jsonStr) ⇒
            parse(jsonStr) match {
              case Right(json) ⇒
                out.write(json.noSpaces + "\n")

              case Left(err) ⇒
                log.error(s"Json parse error: $err")
                throw err
            }

          case Error(msg) ⇒
            log.error(s"JsonSplitter error: $msg")
            throw new IllegalArgumentException(msg)
        }
        .lastL
        .as(Right(FileDataBytes(tempFile)))
    }.onErrorHandleWith { e ⇒
      // Parse and splitter errors thrown inside the map end up here, so the partial file is
      // deleted and the original error re-raised, and callers never get a Right for incomplete
      // output.
      Task(tempFile.delete()).flatMap(_ ⇒ Task.raiseError(e))
    }
  }

  def autoClose[A <: AutoCloseable, B](resource: A)(code: A ⇒ Task[B]): Task[B] =
    code(resource).guarantee(Task(resource.close()))
}
