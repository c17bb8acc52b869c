/*
 * Lists icon file names by merging the non-hidden regular files under the web root's gis-icons
 * directory with the icon files held in ThemeDB.
 */
package ambience.gis.explorer.provider.leaflet

import java.nio.file.{FileSystems, Files, Path, Paths}

import ambience.gis.explorer.db.ThemeDB
import ambience.module.ProjectConfig
import com.alvator.arch.{Elixir, LoggingHelper2}
import monix.eval.Task

import scala.jdk.CollectionConverters._

object IconHelper extends LoggingHelper2 {

  lazy val projectConfig: ProjectConfig = Elixir.get[ProjectConfig]
  lazy val dir: Path = FileSystems.getDefault.getPath(projectConfig.WebRootDir.getAbsolutePath)
  lazy val iconsDir = Paths.get(dir.toString, "/style/images/gis-icons")

  def buildIconList(): Task[List[String]] = {

    // A missing directory yields an empty list and skips the ThemeDB lookup.
    if (!iconsDir.toFile.exists()) {
      log.warn(s"Icons directory: ${iconsDir.toString} not found!")
      Task.now(Nil)
    } else {
      // Files.walk recurses, so subdirectory files are included but only their bare names are
      // kept, sorted by full path.
      val webFiles = Files.walk(iconsDir).filter((p: Path) => Files.isRegularFile(p))
        .filter((p1: Path) => !p1.getFileName.toString.startsWith("."))
        .sorted()
        .iterator()
        .asScala
        .toList
        .map(_.getFileName.toString)

      ThemeDB.getIconFiles().map {themeFiles =>
        // distinct keeps first occurrences, so web-file order is preserved and theme names that
        // repeat them are dropped.
        val f = (webFiles ++ themeFiles).distinct
        println(themeFiles.mkString(","))
        f
      }
    }
  }

}
