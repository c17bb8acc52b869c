/*
 * Works as an ETL step that takes its SFTP target from the step JSON, gathers every binary "bytes"
 * field from incoming records in memory, uploads them as one file, and emits one summary record.
 * build decodes Info and hands it to run, which folds the binaries into a State, uploads through
 * write and then calls buildResult. The panel methods show and save the same Info fields for
 * editing.
 */
package ambience.etl.sftp

import scala.language.adhocExtensions

import ambience.etl.serverui.PanelItem
import ambience.etl.*
import ambience.panel.Panel
import ambience.etl.serverui.PanelBuilder
import cats.syntax.all.given
import com.alvator.arch.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.*
import org.mongodb.scala.bson.collection.immutable.Document

import SFTPCategory.*

object SFTPWriter extends PanelBuilder with LoggingHelper2:
  val clock: Clock = Elixir.get[Clock]

  final case class Info(host: String = "", port: Int = 22, dir: String = "/", filename: String = "", user: String = "") extends SFTPCategory.CoreInfo
  /**
   * start is read when the seed State is built in run, so elapsedTime covers both buffering and
   * upload.
   */
  final case class State(cxt: Builder.Context, info: Info, start: Long = clock.now(), parts: Vector[Array[Byte]] = Vector.empty):
    /**
     * Parts keep their arrival order and stay in memory until the upload.
     */
    def add(bin: BsonBinary): State = copy(parts = parts :+ bin.getData)

  val stepType: ETLStepType = ETLStepType("sftp.SFTPWriter")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError, and a decoded Info is passed to the curried run.
    step.json.as[Info].bimap(err => error(step, err), run(cxt))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // JSON that cannot be decoded falls back to Info defaults (port 22, dir "/").
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val host = PanelItem.text("host", "Host", info.host)
    val port = PanelItem.integer("port", "Port", info.port)
    val dir = PanelItem.text("dir", "Directory", info.dir)
    val filename = PanelItem.text("filename", "Filename", info.filename)
    val user = PanelItem.select("user", "User", Json.fromString(info.user), SFTPCategory.userChoices)
    Task(Panel(List(host, port, dir, filename, user)))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Collects all binary parts into one state, uploads it, then emits a single summary record
  def run(cxt: Builder.Context)(info: Info): BsonFlow = from =>
    getBytes(from).foldLeft(State(cxt, info)) { case (s, bin) => s.add(bin) }.mapEval(write).flatMap(s => Observable.fromTask(buildResult(s)))

  // Records without a binary "bytes" field are dropped
  val getBytes: Flow[ETLRecord, BsonBinary] = from => from.flatMap { doc =>
    doc.get[BsonValue]("bytes") match
      case Some(bin: BsonBinary) => Observable.now(bin)
      case _ => Observable.empty
  }

  def write(s: State): Task[State] =
    val c = Connection(s.cxt, s.info)
    // bracket runs close whether the upload succeeds or fails.
    c.open().bracket(write(_, s))(c.close)

  def write(conn: Conn, s: State): Task[State] = Task {
    // All parts go into a single remote file named filename inside dir.
    conn.sftpClient.put(SourceVectorBytes(s.info.filename, s.parts), s.info.dir)
    s
  }

  def buildResult(s: State): Task[ETLRecord] =
    s.cxt.logT(LogMessage.Info(s"Closing ${s.info.host}:${s.info.port}")).map { _ =>
      val elapsedTime = clock.now() - s.start
      val length: Long = s.parts.map(_.length.toLong).sum
      // For example, parts of 3 and 5 bytes give count 2 and length 8.
      ETLRecord("count" -> BsonInt64(s.parts.length.toLong), "length" -> BsonInt64(length), "elapsedTime" -> BsonInt64(elapsedTime))
    }
