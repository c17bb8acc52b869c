/*
 * Lists icon file names from the active theme's web collection. getIconFiles asks ThemeAPI for the
 * active theme, fetches that theme's files whose root is "style", and passes their paths through
 * filter. When no theme is active, the task yields an empty list.
 */
package ambience.gis.explorer.db

import java.nio.file.{Path, Paths}

import ambience.api.ThemeAPI
import ambience.module.ProjectConfig
import com.alvator.codex.CodexFilter.Eq
import com.alvator.arch.Elixir
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonString

object ThemeDB {

  lazy val projectConfig: ProjectConfig = Elixir.get[ProjectConfig]

  lazy val iconsDir: Path = Paths.get("style/images/gis-icons")

  implicit val scheduler: Scheduler = Scheduler.global
  val themeAPI: ThemeAPI            = Elixir.get[ThemeAPI]

  def getIconFiles(): Task[List[String]] =
    themeAPI.activeTheme().flatMap {
      case Some(themeId) =>
        themeAPI
          .webCollectionFiles(themeId, Eq("root", BsonString("style")))
          .map(fileInfoList => filter(fileInfoList.map(f => Paths.get(f.path.toString))))
      case None => Task { List.empty[String] }
    }

  // Keeps only files under the icons directory, returning their bare file names.
  def filter(files: List[Path]): List[String] = {
    // startsWith compares whole path elements, so "style/images/gis-icons/a.png" yields "a.png"
    // but "style/images/gis-icons2/a.png" is dropped.
    files.filter(_.startsWith(iconsDir)).map(_.getFileName.toString)
  }
}
