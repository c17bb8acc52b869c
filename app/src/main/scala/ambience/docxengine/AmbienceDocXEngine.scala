package ambience.docxengine

import java.io.ByteArrayOutputStream

import scala.jdk.CollectionConverters._

import ambience.api.{DocXEngine, Repository}
import ambience.api.ReportEngine._
import ambience.module.UserDB.User
import com.alvator.arch.{DataBytes, Elixir, MimeType, MimeTypes, Path}
import com.alvator.opc.docprocessor.{DocRenderContext, Processor}
import io.circe.Json
import monix.eval.Task

/**
 * The DOCX engine over the template processor (com.alvator.opc.docprocessor): a template's parameters filled from the params' values (a value
 * that is not a string is given as its JSON), written as DOCX or, asked for application/pdf, as PDF.
 */
class AmbienceDocXEngine extends DocXEngine {

  def renderReport(user: User, template: Template, mimeType: MimeType, params: Json): Task[Result] =
    DataBytes.toFullT(template.bytes).map(full => render(full.bytes, mimeType, params, Path("report")))

  /** The template at the request's path in the repository, rendered at once: no queue runner takes DOCX templates. */
  def queueReport(user: User, request: Request): Task[Result] =
    Elixir.get[Repository].readOptFileT(user, Path(request.path.value)).map {
      case Some(bytes) => render(bytes, request.mimeType, request.params, Path(request.path.value))
      case None        => Left(Error(s"Report not found: ${request.path.value}"))
    }

  private def render(template: Array[Byte], mimeType: MimeType, params: Json, path: Path): Result = {
    val args = params.asObject.toList.flatMap(_.toList).map { case (k, v) => k -> v.asString.getOrElse(v.noSpaces) }.toMap +
      ("mimeType" -> mimeType.value)
    val out = new ByteArrayOutputStream
    new Processor(template, null).render(new DocRenderContext, args.asJava, out)
    val filename = path.withExtension(if (mimeType == MimeTypes.PDF) "pdf" else "docx").name
    Right(Report(Metadata(filename, out.size.toLong, mimeType), DataBytes(out.toByteArray)))
  }
}
