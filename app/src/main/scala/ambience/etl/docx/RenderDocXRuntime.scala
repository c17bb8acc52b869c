/*
 * Builds an ETL step that renders each incoming record into a report with a template file read
 * from the repository. run looks up the owner's user once per flow, then for each record either
 * renders it or, when getUser yields None, emits a logged error record. renderReport takes the
 * template path from the record's "docx" field, passes the record as JSON parameters, and writes
 * the rendered bytes and mime type back onto the record. Engine failures become logged records
 * rather than stream errors.
 */
package ambience.etl.docx

import ambience.api
import api.DocXEngine
import api.ReportEngine.Template
import api.Repository
import ambience.etl.{
  BsonFlow,
  BsonToJson,
  BuildError,
  Builder,
  ETLRecord,
  ETLStep,
  ETLStepType
}
import ambience.etl.Builder.Context
import ambience.module.UserDB
import UserDB.User
import com.alvator.arch.{DataBytes, Elixir, LogMessage, MimeType, MimeTypes, Path}
import cats.syntax.either._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}

object RenderDocXRuntime extends Builder {
  val stepType: ETLStepType = ETLStepType("docx.RenderRuntime")

  val DocXMimeType = BsonString(MimeTypes.DOCX.value)

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    Right(run(cxt))
  }

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // memoize makes the user lookup run at most once, with its result shared by every record in
    // the flow.
    val userT = getUser(cxt).memoize

    for {
      doc ← from
      user ← Observable.fromTask(userT)
      reply ← user match {
        case Some(user) => renderReport(cxt, user, doc)
        case None => Observable.fromTask(
          cxt.logRecord(doc, LogMessage.Error("User not found"))
        )
      }
    } yield reply
  }

  def getUser(cxt: Context): Task[Option[User]] =
    UserDB.filterEnabled(Elixir.get[UserDB].getUserById(cxt.credentials.ownerId))

  def renderReport(cxt: Context, user: User, doc: ETLRecord): Observable[ETLRecord] = {
    lazy val repository = Elixir.get[Repository]
    lazy val engine = Elixir.get[DocXEngine]

    // A record without a string "docx" field yields a debug log record instead of failing the
    // stream.
    doc.get[BsonString]("docx").map(_.getValue) match {
      case Some(docx) =>
        // If JSON conversion fails, params are an empty object, so the mime type can come only
        // from the record field or the default.
        val params = BsonToJson(doc).getOrElse(Json.fromFields(Nil))
        val mimeType = getMimeType(doc, params)

        val reply = for {
          data ← repository.readFileT(user, Path(docx))
          result ← engine.renderReport(user, Template(DataBytes(data)), mimeType, params)
          record ← result match {
            case Right(report) => allBytes(report.bytes).map { bytes =>
              doc.updated("bytes" -> BsonBinary(bytes), "mimeType" -> BsonString(mimeType.value))
            }
            case Left(err) => cxt.logRecord(doc, LogMessage.Error(err.value))
          }
        } yield record

        Observable.fromTask(reply)

      case None => Observable.fromTask(
        cxt.logRecord(doc, LogMessage.Debug("Field named docx expected"))
      )
    }
  }

  /**
   * The record's own "mimeType" string wins over the JSON parameter; with neither present, DOCX is
   * used.
   */
  def getMimeType(doc: ETLRecord, params: Json): MimeType = {
    doc.get[BsonString]("mimeType").map(_.getValue)
      .orElse(params.hcursor.downField("mimeType").as[String].toOption)
      .map(MimeType.apply)
      .getOrElse(MimeTypes.DOCX)
  }

  /**
   * Collects every chunk into memory and concatenates them in stream order.
   */
  def allBytes(bytes: DataBytes): Task[Array[Byte]] =
    bytes.observable.toListL.map(_.toArray.flatten)
}
