/*
 * Reads one remote file over SFTP for each incoming record, taking the path from a configurable
 * string field, and stores the bytes and an sftpTransfer flag on the record. build decodes the
 * step's JSON into Info and hands it to run, which opens a connection per stream and feeds it to
 * doRun, which calls readBytes for each record. buildPanel and savePanel show and decode the same
 * four Info fields as a settings panel. Records without the path field, failed reads and a failed
 * connection setup all get sftpTransfer set to false.
 */
package ambience.etl
package sftp

import java.io.ByteArrayOutputStream
import scala.util.{Failure, Success, Try}
import com.alvator.arch.{Clock, LogMessage, LoggingHelper2}
import io.circe.generic.auto.*
import io.circe.Json
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, Document}
import cats.implicits.*
import com.alvator.arch.LogMessage.{None as _, *}
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.Elixir.*

object SFTPReader extends PanelBuilder with LoggingHelper2:
  import SFTPCategory.{CoreInfo, Conn, Connection, userChoices}

  val True: BsonBoolean  = BsonBoolean(true)
  val False: BsonBoolean = BsonBoolean(false)

  val clock: Clock = get[Clock]

  val stepType: ETLStepType = ETLStepType("sftp.SFTPReader")

  final case class Info(
      host : String = "",
      port : Int    = 22,
      pathField: String = "",
      user: String = "")
    extends CoreInfo

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step); on success, run is applied to the
    // context, leaving the flow that takes the input stream.
    step.json.as[Info].bimap(error(step), run(cxt))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Missing or undecodable settings fall back to the Info defaults: port 22 and empty strings.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    import PanelItem.*
    val host      = text("host", "Host", info.host)
    val port      = integer("port", "Port", info.port)
    val pathField = text("pathField", "Path Field", info.pathField)
    val user      = select("user", "User", Json.fromString(info.user), userChoices)
    Task(Panel(host :: port :: pathField :: user :: Nil))

  def savePanel(
      cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Context)(info: Info): BsonFlow = from =>
    try
      val c = Connection(cxt, info)
      // bracket opens the connection once for the stream and closes it after doRun's stream
      // completes, fails or is cancelled.
      Observable
        .fromTask(c.open())
        .bracket(conn => doRun(cxt, info, from)(conn))(conn => c.close(conn))
    catch
      // if the connection can't be set up, every record is marked as not transferred
      case ex: Exception =>
        cxt.logStart(from.map(fail), ErrorEx(s"Can't connect: $ex", ex))

  def fail(doc: ETLRecord): ETLRecord = doc.updated("sftpTransfer" -> False)

  def doRun(cxt: Context, info: Info, from: Observable[Document])(conn: Conn): Observable[Document] =
    from.mapEval {
      doc =>
        doc.get[BsonString](info.pathField) match
          case Some(pathString) => readBytes(cxt, conn, doc, pathString)
          case None             => cxt.logRecord(fail(doc), Debug(s"No path field ${info.pathField}"))
    }

  def readBytes(cxt: Context, conn: Conn, doc: ETLRecord, pathString: BsonString): Task[ETLRecord] =
    import conn.sftpClient

    cxt.logT(Debug(s"Reading bytes from ${pathString.getValue}")).flatMap { _ =>
      // Only opening the file is wrapped in Try, so errors from the transfer or from closing
      // escape the task rather than marking the record false.
      Try(sftpClient.open(pathString.getValue)) match
        case Success(remoteFile) =>
          val baos  = new ByteArrayOutputStream()
          val start = System.currentTimeMillis()
          val fis   = new remoteFile.RemoteFileInputStream(0L)
          // The nested finally closes the stream before the remote file, and still closes the file
          // if closing the stream throws.
          try { try fis.transferTo(baos) finally fis.close() } finally remoteFile.close()
          val bytes = baos.toByteArray
          val msg   = s"Received ${bytes.length} bytes in ${durationSince(start)}"
          log.info(msg)
          cxt.logRecord(doc.updated("sftpTransfer" -> True, "bytes" -> BsonBinary(bytes)), LogMessage.Info(msg))
        case Failure(ex) => cxt.logRecord(
          doc.updated("sftpTransfer" -> False), ErrorEx(s"Error reading from ${pathString.getValue}: $ex", ex))
    }

  /**
   * 1500 ms elapsed gives "1500ms"; 2500 ms gives "2.50s".
   */
  def durationSince(ms: Long): String =
    val total = System.currentTimeMillis() - ms
    if total < 2000 then s"${total}ms"
    else f"${total / 1000.0}%.2fs"
