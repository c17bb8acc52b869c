/*
 * Writes the binary "bytes" field of each incoming record to one file whose path comes from the
 * step's JSON, then emits a single summary record with count, length and elapsed time. build
 * decodes Info and hands it to run, which checks the target and folds the stream through write
 * into a State, and buildResult closes the file and turns that State into the summary. buildPanel
 * and savePanel let the file path be shown and edited as JSON.
 */
package ambience
package etl
package file

import java.io._

import io.circe.generic.auto._, io.circe.syntax._

import cats._, implicits._
import com.alvator.arch._, Elixir.get, Builder._, LogMessage._
import monix.eval.Task, monix.reactive.Observable
import org.mongodb.scala.bson._
import panel._

import serverui.{PanelBuilder, PanelItem}

object FileWriter extends PanelBuilder with LoggingHelper2 {
  import FileCategory._

  val clock = get[Clock]

  final case class Info(filepath: String = "")

  /**
   * Accumulator for the fold: count is binaries written, length is their total bytes, and start is
   * taken when the State is built at subscription.
   */
  final case class State(
    cxt:    Builder.Context, 
    file:   File,
    os:     OutputStream,
    start:  Long = clock.now(),
    count:  Long = 0, 
    length: Long = 0
  ) {
    def add(bin: BsonBinary) =
      copy(
        count  = count + 1, 
        length = length + bin.getData.length
      )
  }

  val stepType: ETLStepType = ETLStepType("file.FileWriter")

  // Emits the binary "bytes" field of each record; records without one are skipped.
  val getBytes: Flow[ETLRecord, BsonBinary] = _ flatMap (doc =>
    doc.get[BsonValue]("bytes") match {
      case Some(bin: BsonBinary) => Observable.now(bin)
      case _ => Observable.empty
    }
  )

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step); a decoded Info is passed to run.
    step.json.as[Info].bimap(error(step), run(cxt))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON still yields a panel, with an empty path.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(List(
        PanelItem.text("filepath", "File Path", value = info.filepath)
      ))
    }
  }

  def savePanel(
    cxt: PanelBuilder.Context, step: ETLStep, results: io.circe.Json
  ): Task[Either[String, ETLStep]] = Task { 
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info): BsonFlow = from => {
    val file = getFile(info)
    // When writing is refused, the error is logged once and every input record passes through
    // marked by withError.
    if (!canWrite(file)) {
      val msg = s"Write disallowed by config: ${file.getAbsolutePath}"
      Observable.fromTask(
        cxt.logT(Error(msg))
      ) flatMap (_ => from map (doc => withError(doc, msg)))
    } else {
      // getParentFile is null for a bare root path, hence the Option; directories are created
      // before the directory check.
      Option(file.getAbsoluteFile.getParentFile) foreach (_.mkdirs())

      if (file.isDirectory) {
        val msg = s"Can't write to ${file.getAbsolutePath} - it is a directory"
        Observable.fromTask(
          cxt.logT(Error(msg))
        ) flatMap (_ => from map (doc => withError(doc, msg)))
      } else Observable.defer { scala.util.Try {
        // The output file is opened when the flow is subscribed, and only a failure to open it
        // lands in the Failure branch below.
        val os = new BufferedOutputStream(new FileOutputStream(file))
        // foldLeft emits one State only after the input completes, so there is exactly one
        // summary; two records of 3 and 5 bytes give count 2, length 8.
        getBytes(from.doOnStart(_ => 
          cxt.logT(LogMessage.Info(s"Opening ${file.getAbsolutePath}"))))
            .foldLeft(State(cxt, file, os))(write)
            .mapEval(buildResult)
            .guarantee(Task(os.close()))
      } match {
        case scala.util.Success(doc) => doc
        case scala.util.Failure(ex) =>
          val msg = s"Can't write to ${file.getAbsolutePath}: $ex"
          Observable.fromTask(cxt.logT(ErrorEx(msg, ex))) flatMap { _ => 
            // This fallback summary has no elapsedTime field.
            Observable(ETLRecord("count" -> BsonInt64(0L), "length" -> BsonInt64(0L)))
              .map(doc => withError(doc, msg)) 
          }
      } }
    }
  }

  def getFile(info: Info): File = new File(info.filepath)

  /**
   * Bytes are appended in arrival order with no separator.
   */
  def write(s: State, bin: BsonBinary): State = {
    s.os.write(bin.getData)
    s.copy(
      count  = s.count + 1,
      length = s.length + bin.getData.length
    )
  }

  def buildResult(s: State): Task[ETLRecord] =
    s.cxt.logT(LogMessage.Info(s"Closing ${s.file.getAbsolutePath}")) map { _ =>
      s.os.close()

      // Measured from State creation to the close log.
      val elapsedTime = clock.now() - s.start
      ETLRecord("count" -> BsonInt64(s.count), "length" -> BsonInt64(s.length), 
        "elapsedTime" -> BsonInt64(elapsedTime))
    }
}
