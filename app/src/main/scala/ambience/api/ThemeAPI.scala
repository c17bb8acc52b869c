package ambience.api

import com.alvator.arch.{DataBytes, Path}
import com.alvator.codex.CodexFilter
import com.alvator.webserver.I18N.Language
import monix.eval.Task

/** The active theme's files, which replace the web root's. Registered by the themes module. */
trait ThemeAPI {
  import ThemeAPI._

  /** The themed file at the web path; NotChanged when the client holds one of the etags. */
  def contentT(path: String, language: Language, etags: Set[String]): Task[ThemeResponse]

  def activeTheme(): Task[Option[ThemeId]]

  def webCollectionFiles(themeId: ThemeId, filter: CodexFilter): Task[List[WebColFileInfo]]
}

object ThemeAPI {
  final case class ThemeId(value: String)

  sealed trait ThemeResponse
  final case class Bytes(data: DataBytes, etag: Option[String]) extends ThemeResponse
  final case class NotChanged(etag: String) extends ThemeResponse
  case object NotFound extends ThemeResponse

  /** A file of a theme's web collection: its id, root folder, path, and bytes. */
  final case class WebColFileInfo(id: String, root: String, path: Path, inWebFolder: Boolean, bytes: Array[Byte])
}
