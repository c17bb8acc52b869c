package ambience.api

import ambience.module.UserDB.User
import com.alvator.arch.{MimeType, SyncDataBytes, DataBytes}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** The reports the report engines render. */
object ReportEngine {
  /** The path of a report template in the repository. */
  type TemplatePath = String

  def TemplatePath(path: String): TemplatePath = path

  extension (path: TemplatePath) def value: String = path

  /** A template given by its content. */
  final case class Template(bytes: DataBytes)

  final case class Request(path: TemplatePath, mimeType: MimeType, params: Json, renderDetails: Json)

  final case class Metadata(filename: String, length: Long, mimeType: MimeType)

  final case class Report(metadata: Metadata, bytes: SyncDataBytes)

  /** A report that could not be rendered: the message, and details of the failure. */
  final case class Error(value: String, details: Document = Document())

  type Result = Either[Error, Report]
}

/** Renders RML report templates. */
trait RMLEngine {
  def renderReport(user: User, request: ReportEngine.Request): Task[ReportEngine.Result]

  /** Renders through the report queue. */
  def queueReport(user: User, request: ReportEngine.Request): Task[ReportEngine.Result]

  /** The report templates the user may render. */
  def getAvailableReports(user: User): Observable[ReportEngine.TemplatePath]
}
