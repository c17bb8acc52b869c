/*
 * Gathers the binary "bytes" field of incoming ETL records into a temporary file, then writes that
 * file into the repository at a configured path. The step returns a single record holding the
 * count, length and elapsed time, or an error record. build decodes Info from the step JSON and
 * passes it to run, while the panel methods show and store the file path. run streams the bytes
 * through getBytes, debugFlow and write, folding them into a State. buildResult then closes the
 * buffer and replaces the repository file, and getResult checks that the file was really
 * rewritten.
 */
package ambience
package repository.etl

import ambience.repository.etl.RepositoryCategory._
import ambience.api.Repository.{RFile, RFolder}
import ambience.etl.{BsonFlow, Builder, ETLRecord, ETLStep, ETLStepType, Flow}
import ambience.etl.Builder.withError
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.module.UserDB.User
import ambience.panel.Panel
import com.alvator.arch.Path
import cats.implicits._
import com.alvator.arch.{Clock, Elixir, LogMessage}
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonBinary, BsonInt64}

import java.io.{BufferedOutputStream, File, FileInputStream, FileOutputStream, OutputStream}
import scala.util.{Failure, Success, Try}

object FileWriter extends PanelBuilder with LoggingHelper2 {
  val clock = Elixir.get[Clock]

  final case class Info(filepath: String = "")

  final case class State(
    cxt:  Builder.Context,
    info: Info,
    file: File,
    os:   OutputStream,
    start:  Long = clock.now,
    count:  Long = 0,
    length: Long = 0
  ) {
    def add(bin: BsonBinary): State =
      copy(count = count + 1, length = length + bin.getData.length)
  }

  val stepType = ETLStepType("repository.FileWriter")

  /**
   * Records whose "bytes" field is missing or is not a BsonBinary are dropped without an error.
   */
  val getBytes: Flow[ETLRecord, BsonBinary] =
    _.flatMap { doc =>
      doc.get[BsonValue]("bytes") match {
        case Some(bin: BsonBinary) => Observable.now(bin)
        case _ => Observable.empty
      }
    }

  override def build(cxt: Builder.Context, step: ETLStep) = {
    val json = step.json

    // A JSON decoding failure becomes the step's error result, so run is only called with a
    // decoded Info.
    json.as[Info].bimap(
      err => error(step)(err),
      info => run(cxt)(info)
    )
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json

    // If the stored JSON does not decode, the panel falls back to an empty file path.
    val info = json.as[Info].toOption getOrElse Info()

    Task {
      Panel(
        List(PanelItem.text("filepath", "File Path", info.filepath))
      )
    }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) =
    Task {
      // Returns Left with the decoder message, or Right with the step whose json is replaced by
      // the re-encoded Info.
      results.as[Info].bimap(
        err => err.message,
        info => {
          val json = info.asJson
          step.copy(json = json)
        }
      )
    }

  // Buffers the incoming bytes in a temporary file, then copies it into the repository
  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    from => {
      val file = File.createTempFile("etl-", ".dat")

      // The Try only catches failures from opening the temp file stream. Any such failure deletes
      // the file and emits one error record with count and length set to zero.
      Try {
        val os = new BufferedOutputStream(new FileOutputStream(file))

        // foldLeft emits a single State when the input completes. With no input it emits the
        // initial State, so an empty file is written with count 0.
        getBytes(from.doOnStart(_ => cxt.logT(LogMessage.Debug(s"Opening ${file.getAbsolutePath}"))))
          .mapEval(debugFlow(cxt))
          .foldLeft(State(cxt, info, file, os))(write)
          .mapEval(buildResult)
          .guarantee(Task { os.close(); file.delete(); () })

      } match {
        case Success(doc) => doc
        case Failure(ex)  =>
          file.delete()
          val msg = s"Can't write to ${info.filepath}: $ex"

          for {
            _   <- Observable.fromTask { cxt.logT(LogMessage.ErrorEx(msg, ex)) }
            ret <- Observable(withError(ETLRecord("count" -> BsonInt64(0), "length" -> BsonInt64(0)), msg))
          }
          yield ret
      }
    }

  def debugFlow(cxt: Builder.Context)(bin: BsonBinary): Task[BsonBinary] =
    cxt.logT(LogMessage.Debug(s"Appending ${bin.getData.length} bytes")).as(bin)

  /**
   * Each chunk adds 1 to count and its byte size to length. For example, chunks of 10 and 5 bytes
   * give count 2 and length 15.
   */
  def write(s: State, bin: BsonBinary): State = {
    s.os.write(bin.getData)
    s.copy(count = s.count + 1, length = s.length + bin.getData.length)
  }

  def buildResult(s: State): Task[ETLRecord] = {
    val path = Path(s.info.filepath)

    for {
      _     <- s.cxt.logT(LogMessage.Debug(s"Closing ${s.file.getAbsolutePath}"))
      // Closing first flushes the buffered bytes, so loadBytesFrom reads the complete file.
      _     <- Task { s.os.close() }
      user  <- getUser(s.cxt)
      // The parent folder is created and any old file is deleted before the new bytes are written.
      _     <- repository.createFolderT(user, path.parent)
      _     <- repository.deleteFileT(user, path)
      _     <- repository.writeFileT(user, path, loadBytesFrom(s.file))
      reply <- getResult(s, user, path)
    }
    yield reply
  }

  def getResult(s: State, user: User, path: Path): Task[ETLRecord] =
    repository.getItemT(user, path) flatMap {
      case Some(file: RFile) =>
        // A lastModified earlier than the run's start means the write did not replace the file.
        if (file.lastModified >= s.start) {
          val elapsedTime = clock.now - s.start

          Task {
            ETLRecord(
              "count" -> BsonInt64(s.count),
              "length" -> BsonInt64(s.length),
              "elapsedTime" -> BsonInt64(elapsedTime)
            )
          }
        }
        else
          s.cxt.logRecord(
            ETLRecord("error" -> s"The file at ${path} could not be overwritten"),
            LogMessage.Error(s"The file at ${path} could not be overwritten")
          )
      case Some(_: RFolder) =>
        s.cxt.logRecord(
          ETLRecord("error" -> s"${path} is a folder, not a file"),
          LogMessage.Error(s"${path} is a folder, not a file")
        )
      case None =>
        s.cxt.logRecord(
          ETLRecord("error" -> s"File ${path} could not be created"),
          LogMessage.Error(s"File ${path} could not be created")
        )
    }

  /**
   * The input stream is opened only when the repository subscribes to the observable.
   */
  def loadBytesFrom(file: File): Observable[Array[Byte]] =
    Observable.fromInputStream(
      Task {
        new FileInputStream(file)
      }
    )
}
