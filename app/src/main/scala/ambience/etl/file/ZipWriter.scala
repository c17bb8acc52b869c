/*
 * Writes each upstream record that has a string "name" and a binary "bytes" field as an entry in a
 * zip archive at a configured path, then emits one summary record. The step's JSON config is
 * merged over an empty Info default and decoded. run opens the stream through
 * getArchiveOutputStream and folds the entries through write, using a State that holds the open
 * stream and running totals. buildResult then closes the stream and reports count, length and
 * elapsed time. The panel methods show and save the single filepath setting.
 */
package ambience.etl.file

import java.io.File

import org.apache.commons.compress.archivers.ArchiveOutputStream
import org.apache.commons.compress.archivers.zip.{ZipArchiveEntry, ZipArchiveOutputStream}
import org.mongodb.scala.bson.{BsonBinary, BsonInt64, BsonString}

import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

import com.alvator.arch.{LogMessage, LoggingHelper2}

import ambience.etl.Builder.Context
import ambience.panel.Panel
import ambience.etl.{ETLRecord => BR, _}
import ambience.etl.serverui.{PanelBuilder, PanelItem}

object ZipWriter extends PanelBuilder with LoggingHelper2 {
  val clock = com.alvator.arch.Elixir.get[com.alvator.arch.Clock]

  final case class Info(filepath: String = "")
  final case class AOS(stream: ArchiveOutputStream[ZipArchiveEntry], file: File)
  final case class ArchiveEntry(name: String, bytes: Array[Byte])

  val InfoJson = {
    import io.circe.generic.auto._
    import io.circe.syntax._

    Info().asJson
  }
  /**
   * start is read when run creates State(aos), so the elapsed time covers the whole fold.
   */
  final case class State(aos: AOS, start: Long = clock.now, count: Long = 0L, length: Long = 0L) {
    def add(bin: BsonBinary): State =
      copy(count = count + 1, length = length + bin.getData.length)
  }

  val stepType = ETLStepType("file.ZipWriter")

  val getBytes: Flow[BR, ArchiveEntry] = _ flatMap { doc =>
    // records lacking a name or bytes field produce no entry
    val process = for {
      name  <- doc.get[BsonString]("name").map(_.getValue)
      bytes <- doc.get[BsonBinary]("bytes").map(_.getData)
    } yield Observable.now(ArchiveEntry(name, bytes))
    process getOrElse Observable.empty
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    import cats.implicits._
    import io.circe.generic.auto._

    // Step fields override the defaults, so a config without filepath decodes to Info("") and run
    // passes records through unchanged.
    val json = InfoJson deepMerge step.json
    json.as[Info].bimap(error(step, _), run(cxt))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import PanelItem._
    import io.circe.generic.auto._

    // A config that cannot be decoded shows an empty path instead of failing the panel.
    val info = step.json.as[Info].toOption getOrElse Info()
    val filepathField = text("filepath", "File Path", info.filepath)
    Task(Panel(List(filepathField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    import cats.implicits._
    import io.circe.generic.auto._
    import io.circe.syntax._

    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
  }

  def run(cxt: Context)(info: Info): BsonFlow = from => {
    // an empty file path leaves the flow untouched
    if (info.filepath.trim.nonEmpty)
      Observable.fromTask(getArchiveOutputStream(cxt, info)) flatMap {
        case Right(aos) =>
          val close = cxt.logT(LogMessage.Info(s"Closing ${aos.file.getAbsolutePath}")).map(_ => aos.stream.close())
          // The fold emits its one result only after upstream completes. guarantee closes the
          // stream on error or cancellation too, which covers paths that never reach buildResult.
          getBytes(from).foldLeft(State(aos))(write).map(buildResult).guarantee(close)
        case Left(msg) =>
          // Upstream records still flow through, and then the flow fails with the open error
          // message.
          from.endWithError(new ETLException(msg))
      }
    else from
  }

  def getArchiveOutputStream(cxt: Builder.Context, info: Info): Task[Either[String, AOS]] = {
    // A path written as "file:/tmp/out.zip" becomes /tmp/out.zip.
    val file = new File(info.filepath stripPrefix "file:")
    if (FileCategory canWrite file) {
      // getAbsoluteFile gives a bare name like "out.zip" a parent, and its directories are created
      // before the stream opens.
      Option(file.getAbsoluteFile.getParentFile) foreach { _.mkdirs() }
      cxt.logT(LogMessage.Info(s"Opening ${file.getAbsolutePath}"))
        .map(_ => Right(AOS(new ZipArchiveOutputStream(file), file)))
    }
    else {
      val msg = s"Write disallowed by config: ${file.getAbsolutePath}"
      cxt.logT(LogMessage.Error(msg)).as(Left(msg))
    }
  }

  def write(s: State, entry: ArchiveEntry): State = {
    val ae = new ZipArchiveEntry(entry.name)
    ae.setSize(entry.bytes.length)
    s.aos.stream.putArchiveEntry(ae)
    s.aos.stream.write(entry.bytes)
    s.aos.stream.closeArchiveEntry()
    // Three entries of 10, 20 and 30 bytes end with count 3 and length 60.
    s.copy(count = s.count + 1, length = s.length + entry.bytes.length)
  }

  def buildResult(s: State): BR = {
    s.aos.stream.close()
    val elapsedTime = clock.now - s.start
    BR("count" -> BsonInt64(s.count), "length" -> BsonInt64(s.length), "elapsedTime" -> BsonInt64(elapsedTime))
  }

}
