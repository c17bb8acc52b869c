/*
 * Uploads each record's binary "bytes" field over SFTP to a path read from a configurable string
 * field, and marks the record with a boolean sftpTransfer flag. build decodes Info from the step
 * JSON and returns run's flow. run opens one connection for the stream, hands it to doRun for each
 * record, and closes it when the stream ends. buildPanel and savePanel convert Info to and from an
 * editable panel.
 */
package ambience.etl.sftp

import scala.util.{Failure, Success, Try}
import ambience.etl._
import ambience.etl.serverui._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive._
import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object SFTPWriterField extends PanelBuilder with LoggingHelper2 {
  val True  = BsonBoolean(true)
  val False = BsonBoolean(false)

  val clock = Elixir.get[Clock]

  final case class Info(
    host: String      = "",
    port: Int         = 22,
    pathField: String = "",
    user: String      = ""
  ) extends SFTPCategory.CoreInfo

  final case class State(
    cxt:    Builder.Context,
    info:   Info,
    start:  Long = clock.now(),
    count:  Long = 0L,
    length: Long = 0L
  ) {
    /**
     * Adds one to count and the binary's byte size to length: a State with count 2 and length 100,
     * given a 50-byte binary, becomes count 3 and length 150.
     */
    def add(bin: BsonBinary): State = copy(
      count = count + 1L, length = length + bin.getData.length
    )
  }

  val stepType = ETLStepType("sftp.SFTPWriterField")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError through error, and a decoded Info becomes the flow.
    step.json.as[Info].bimap(
      err  => error(step, err),
      info => run(cxt)(info)
    )
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable settings fall back to the default Info, so the panel shows empty
    // fields and port 22.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val host      = PanelItem.text("host", "Host", info.host)
    val port      = PanelItem.integer("port", "Port", info.port)
    val pathField = PanelItem.text("pathField", "Path Field", info.pathField)
    val user      = PanelItem.select(
      "user", "User", Json.fromString(info.user), SFTPCategory.userChoices
    )

    Task(Panel(List(host, port, pathField, user)))
  }

  override def savePanel(
    cxt: PanelBuilder.Context, step: ETLStep, results: Json
  ): Task[Either[String, ETLStep]] = {
    Task(
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
    )
  }

  def run(cxt: Builder.Context)(info: Info): BsonFlow = from => {
    // The catch covers exceptions thrown while constructing the Connection; in that case every
    // incoming record still flows on, marked as failed, with one error logged at the start.
    try {
      val c = new SFTPCategory.Connection(cxt, info)

      Observable.fromTask(c.open()).bracket(doRun(cxt, info, from))(conn => c.close(conn))
    } catch {
      case ex: Exception => cxt.logStart(
        from.map(fail), LogMessage.ErrorEx(s"Can't connect: $ex", ex)
      )
    }
  }

  def fail(doc: ETLRecord): ETLRecord = doc.updated("sftpTransfer" -> False)

  def doRun(cxt: Builder.Context, info: Info, from: Observable[Document])(conn: SFTPCategory.Conn) = {
    // Records that lack the bytes or path field are kept, marked as failed and logged at debug
    // level.
    from.mapEval(doc => doc.get[BsonBinary]("bytes") match {
      case Some(bin) => doc.get[BsonString](info.pathField) match {
        case Some(pathString) => sendBytes(cxt, conn, doc, bin, pathString)
        case None => cxt.logRecord(fail(doc), LogMessage.Debug(s"No path field ${info.pathField}"))
      }
      case None => cxt.logRecord(fail(doc), LogMessage.Debug(s"No bytes field"))
    })
  }

  // Uploads the bytes, named after the last path element, into the path's parent directory
  def sendBytes(
    cxt: Builder.Context, conn: SFTPCategory.Conn, doc: ETLRecord, bin: BsonBinary, pathString: BsonString
  ): Task[ETLRecord] = {
    cxt.logT(LogMessage.Debug(s"Sending ${bin.getData.length} bytes to ${pathString.getValue}")).flatMap { _ =>
      val path  = Path(pathString.getValue)
      val local = SourceBytes(path.name, bin.getData)
      // A failed put doesn't end the stream; that record continues with sftpTransfer set to false
      // and the error logged.
      Try(conn.sftpClient.put(local, path.parent.toString)) match {
        case Success(_)  => Task(doc.updated("sftpTransfer" -> True))
        case Failure(ex) => cxt.logRecord(
          doc.updated("sftpTransfer" -> False),
          LogMessage.ErrorEx(s"Error writing ${bin.getData.length} bytes to $path: $ex", ex)
        )
      }
    }
  }
}
