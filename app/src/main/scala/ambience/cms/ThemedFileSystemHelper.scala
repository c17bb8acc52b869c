/*
 * Serves web file bytes, taking the active theme's stored file whose path equals the request and
 * otherwise reading the file under the configured web root on disk.
 */
package ambience.cms

import java.nio.file._

import ambience.api.ThemeAPI
import ambience.module.ProjectConfig
import com.alvator.arch.Elixir
import com.alvator.codex.CodexFilter
import monix.eval.Task
import org.bson.BsonString

object ThemedFileSystemHelper {

  def webFileFilter(path: Path) : CodexFilter = {
    CodexFilter.Eq("path", new BsonString(path.toString))
  }

  lazy val projectConfig = Elixir.get[ProjectConfig]

  lazy val dir =  FileSystems.getDefault.getPath(projectConfig.WebRootDir.getAbsolutePath)

  lazy val themeAPI: ThemeAPI = Elixir.get[ThemeAPI]

  private def readFromWebRoot(p: Path): Either[String, Array[Byte]] = {
    // Rejects paths that leave the web root after normalization, such as ones using ..; a missing
    // file throws rather than returning Left.
    if (p.startsWith(dir.normalize)) Right(Files.readAllBytes(p))
    else Left(s"Path is outside the web root: $p")
  }

  // Prefers the active theme's file, falling back to the web root on disk
  def getBytes(path: Path) : Task[Either[String, Array[Byte]]] = {
    val p = dir.normalize.resolve(path).normalize
    themeAPI.activeTheme().flatMap {
      // The theme lookup uses the raw path, while the disk fallback uses the resolved one.
      case Some(themeId) => themeAPI.webCollectionFiles(themeId, webFileFilter(path)).map {
        files => files.headOption match {
          case Some(fileInfo) => Right(fileInfo.bytes)
          case None => readFromWebRoot(p)
        }
      }
      case None => Task(readFromWebRoot(p))
    }
  }

}
