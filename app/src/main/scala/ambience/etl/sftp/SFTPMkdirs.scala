/*
 * Creates directories on an SFTP server for records in a stream. The step's JSON decodes into
 * Info, which gives the host, port, user and the name of the record field that holds the path. The
 * same Info fills the edit panel and is written back on save. At run time one connection serves
 * the whole stream, and each record's path is passed to mkdirs.
 */
package ambience.etl.sftp

import SFTPCategory._
import ambience.etl.Builder._
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.{Debug, ErrorEx}
import com.alvator.arch.{Clock, Elixir, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import net.schmizz.sshj.sftp.RemoteResourceInfo
import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.{Failure, Success, Try}

object SFTPMkdirs extends PanelBuilder with LoggingHelper2 {
  override val stepType: ETLStepType = ETLStepType("sftp.SFTPMkdirs")

  /**
   * A decoding failure becomes a BuildError for this step; otherwise the decoded Info configures
   * the flow.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step, _), run(cxt))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable JSON falls back to the defaults, so the panel still opens with port
    // 22 and empty text fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val host = PanelItem.text("host", "Host", info.host)
    val port = PanelItem.integer("port", "Port", info.port)
    val pathField = PanelItem.text("pathField", "Path Field", info.pathField)
    val user = PanelItem.select("user", "User", Json.fromString(info.user), userChoices)
    Task(Panel(List(host, port, pathField, user)))
  }

  /**
   * Replaces the step's JSON with the re-encoded Info; if decoding fails, only the decoder's
   * message is returned.
   */
  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
    }

  def run(cxt: Context)(info: Info): BsonFlow = { from =>
    val c = new Connection(cxt, info)
    // bracket closes the connection when the record stream completes, fails or is cancelled.
    Observable
      .fromTask(c.open())
      .bracket({ conn => doRun(cxt, info, from)(conn) })(c.close)
  }

  def ftype(rri: RemoteResourceInfo) =
    if (rri.isDirectory) "folder"
    else if (rri.isRegularFile) "file"
    else "unknown"

  def doRun(cxt: Context, info: Info, from: Observable[Document])(conn: Conn) =
    from.mapEval { doc =>
      doc.get[BsonString](info.pathField) match {
        case Some(path) =>
          for {
            _ <- cxt.logT(Debug(s"mkdirs ${path.getValue}"))
            // Exceptions from mkdirs are caught and logged, so a bad path does not stop the stream
            // and the record is still emitted.
            _ <- Try(conn.sftpClient.mkdirs(path.getValue)) match {
              case Success(_)  => Task.unit
              case Failure(ex) => cxt.logT(ErrorEx(s"Error in mkdirs ${path.getValue}: $ex", ex))
            }
          } yield doc
        // A missing path field takes this branch.
        case None =>
          cxt.logRecord(doc, Debug(s"No path field ${info.pathField}"))
      }
    }

  final case class Info(
    host: String = "",
    port: Int = 22,
    pathField: String = "",
    user: String = ""
  ) extends CoreInfo

  val True: BsonBoolean = BsonBoolean(true)
  val False: BsonBoolean = BsonBoolean(false)

  final case class State(
    cxt: Context,
    info: Info,
    start: Long = clock.now,
    count: Long = 0,
    length: Long = 0
  ) {
    /**
     * For example, a 1024-byte binary turns count 2 and length 500 into count 3 and length 1524.
     */
    def add(bin: BsonBinary): State = copy(
      count = count + 1,
      length = length + bin.getData.length
    )
  }

  val clock = Elixir.get[Clock]
}
