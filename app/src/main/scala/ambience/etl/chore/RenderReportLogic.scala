package ambience.etl.chore

import java.io.IOException
import java.nio.file.{Files, Paths}

import scala.jdk.CollectionConverters._

import ambience.api.{RMLEngine, Repository}
import ambience.api.ReportEngine.{Request, TemplatePath}
import ambience.module.CurrentUser
import com.alvator.arch.{DataBytes, Elixir, MimeType, MimeTypes, Path}
import io.circe.Json

/**
 * Renders a report of the repository by the program's RMLEngine, as the current user, and writes
 * it to the target: a repository path when the name starts with "repository:", else a file.
 * The mime type defaults to PDF. Returns the number of bytes written.
 */
object RenderReportLogic {
  val RepositoryPrefix = "repository:"

  def run(report: String, target: String, mimeType: String, params: Map[String, String]): Long = {
    val user = CurrentUser.get.getOrElse(throw new IOException(s"No user to render $report as"))
    val request = Request(TemplatePath(report), Option(mimeType).map(MimeType(_)).getOrElse(MimeTypes.PDF),
      Json.fromFields(params.map { case (k, v) => k -> Json.fromString(v) }), Json.obj())
    val rendered = Elixir.get[RMLEngine].renderReport(user, request).runSyncUnsafe()(ChoreRepository.IO, implicitly)
      .fold(error => throw new IOException(error.value), identity)
    val bytes = DataBytes.toFullT(rendered.bytes).runSyncUnsafe()(ChoreRepository.IO, implicitly).bytes
    if (target.startsWith(RepositoryPrefix))
      Elixir.get[Repository].writeFileT(user, Path(target.substring(RepositoryPrefix.length)), bytes)
        .runSyncUnsafe()(ChoreRepository.IO, implicitly)
    else
      Files.write(Paths.get(target), bytes)
    bytes.length.toLong
  }

  /** The Java form. */
  def runJ(report: String, target: String, mimeType: String, params: java.util.Map[String, String]): Long =
    run(report, target, mimeType, params.asScala.toMap)
}
