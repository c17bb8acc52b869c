/*
 * An ETL step that reads a remote path from a string field of each incoming record, lists that
 * path over SFTP, and stores the entries as an "sftpList" array of path, type and length documents
 * on the record. build decodes the step's JSON into Info and returns run's flow. run opens the
 * connection once before records flow, and bracket closes it after. The panel methods edit the
 * same Info fields as a form.
 */
package ambience.etl.sftp

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch._
import io.circe._, io.circe.generic.auto._, io.circe.syntax._
import monix.eval.Task
import monix.reactive._
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import net.schmizz.sshj.sftp.RemoteResourceInfo

object SFTPList extends PanelBuilder with LoggingHelper2 {
  import Builder._
  import SFTPCategory._

  val True  = BsonBoolean(true)
  val False = BsonBoolean(false)

  val clock = Elixir.get[Clock]

  val stepType = ETLStepType("sftp.SFTPList")

  // -------------------- IMPLEMENTATION --------------------

  final case class Info(
    host      : String = "",
    port      : Int = 22,
    pathField : String = "",
    user      : String = "")
  extends CoreInfo

  final case class State(
    cxt     : Context,
    info    : Info,
    start   : Long = clock.now,
    count   : Long = 0,
    length  : Long = 0)
  {
    /**
     * Adds one to count and the binary's byte size to length: with count 2 and length 5, a 10-byte
     * binary gives count 3 and length 15.
     */
    def add(bin: BsonBinary): State =
      copy(count = count + 1, length = length + bin.getData.length)
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      err   => error(step, err),
      info  => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json      = step.json
    // Missing or invalid JSON falls back to the default Info, so the form shows an empty host and
    // port 22.
    val info      = json.as[Info].toOption.getOrElse(Info())
    val host      = PanelItem.text("host", "Host", info.host)
    val port      = PanelItem.integer("port", "Port", info.port)
    val pathField = PanelItem.text("pathField", "Path Field", info.pathField)
    val user      = PanelItem.select(
      "user", "User", Json.fromString(info.user), userChoices)
    Task(Panel(List(host, port, pathField, user)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
  : Task[Either[String, ETLStep]] =
    Task(
      results.as[Info].bimap(
        err   => err.message,
        info  => step.copy(json = info.asJson))
    )

  def run(cxt: Context)(info: Info): BsonFlow =
    (from: Observable[Document]) => {
      // Only exceptions thrown while building the Connection land here; each record then passes
      // through fail, and the error is logged once at the start.
      try {
        val c = Connection(cxt, info)

        Observable.fromTask(c.open()).bracket(doRun(cxt, info, from))(c.close)
      } catch {
        case ex: Exception =>
          cxt.logStart(
            from.map(fail),
            LogMessage.ErrorEx(s"Can't connect: $ex", ex))
      }
    }

  def fail(doc: ETLRecord): ETLRecord =
    doc.updated("sftpList", BsonArray.fromIterable(Nil))

  def ftype(rri: RemoteResourceInfo): String =
    // Anything that is neither a directory nor a regular file is reported as "unknown".
    if (rri.isDirectory) "folder"
    else if (rri.isRegularFile) "file"
    else "unknown"

  def doRun(cxt: Context, info: Info, from: Observable[Document])
           (conn: Conn): Observable[Document] =
    from mapEval (doc =>
      doc.get[BsonString](info.pathField) match {
        case Some(path) =>
          cxt.logT(LogMessage.Debug(s"ls ${path.getValue}")).flatMap { _ =>
            // Try keeps a failing ls from ending the stream: only that record gets an empty list.
            Try(conn.sftpClient.ls(path.getValue)) match {
              case Success(v)   => {
                val items = v.asScala map (i => {
                    val length = i.getAttributes().getSize
                    BsonDocument(
                      "path" -> BsonString(i.getPath),
                      "type" -> BsonString(ftype(i)),
                      "length" -> BsonInt64(length))
                  })
                  cxt.logRecord(
                    doc.updated("sftpList", BsonArray.fromIterable(items)),
                    LogMessage.Debug(s"${v.size} items returned"))
              }
              case Failure(ex)  =>
                cxt.logRecord(
                  fail(doc),
                  LogMessage.ErrorEx(s"Error listing files: $ex", ex))
            }
          }
        case None =>
          cxt.logRecord(
            doc,
            LogMessage.Debug(s"No path field ${info.pathField}"))
      })

}
