/*
 * Builds a downloadable zip of a theme. `run` makes a temp directory, writes the chosen collection
 * files from `WebDB` into it, then copies the chosen web files from disk. It zips the directory
 * into `output.zip` and wraps the result in `DownloadFileInfo`. Any failure inside the Task comes
 * back as `Left` with the exception message.
 */
package ambience.themes.designer

import java.nio.file.{Files, Path, Paths}

import ambience.SystemScheduler.global
import ambience.themes.management.ZipHelper
import com.alvator.codex.CodexFilter
import com.alvator.arch.{Elixir, LoggingHelper2}
import ambience.theme.*

import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters

object DownloadHelper extends LoggingHelper2:

  case class DownloadFileInfo(themeId: ThemeId, themeName: ThemeName, path: Path)

  implicit val scheduler: Scheduler = global

  /**
   * Resolved on first use, inside the second step of `run`.
   */
  lazy val themeAPI: ThemeAPI = Elixir.get[ThemeAPI]

  def withThemeId(id: ThemeId): Bson = Filters.eq("themeId", BsonString(id.value))

  // Writes the selected collection files and web folder files into a temp directory, then zips it
  def run(themeId: ThemeId, themeName: ThemeName, webColIds: Set[BsonString], webFilePaths: Set[FilePath]): Task[Either[String, DownloadFileInfo]] =
    // Created as soon as `run` is called, outside the Task, so a failure here is thrown instead of
    // becoming `Left`.
    val tempDir = Files.createTempDirectory("theme-")
    WebDB.colFiles(themeId, CodexFilter.In("_id", webColIds.collect { case bv: BsonString => bv }))
      .map(_.foreach(f => writeFile(tempDir)(f.path, f.bytes)))
      .map { _ =>
        // Runs only after every collection file is written; matching files are read synchronously
        // from `fsPath` and stored under their relative `path`.
        themeAPI.webFiles()
          .filter(f => webFilePaths.contains(f.path))
          .map(wfi => wfi -> Files.readAllBytes(wfi.fsPath))
          .foreach { case (wfi, bytes) =>
            writeFile(tempDir)(wfi.path, bytes)
          }
        Right[String, DownloadFileInfo](buildDownloadFileInfo(tempDir, themeId, themeName))
      }
      .onErrorHandle[Either[String, DownloadFileInfo]] { ex =>
        Left(ex.getMessage)
      }

  def writeFile(tempDir: Path)(path: FilePath, bytes: Array[Byte]): Unit =
    val filePath = Paths.get(tempDir.toString, path.value)
    createFile(filePath)
    Files.write(filePath, bytes)

  def buildDownloadFileInfo(tempDir: Path, themeId: ThemeId, themeName: ThemeName): DownloadFileInfo =
    val zipPath = Paths.get(tempDir.toString, "output.zip")
    ZipHelper.zipDirectory(tempDir, zipPath)
    DownloadFileInfo(themeId, themeName, zipPath)

  def createFile(path: Path): Unit =
    Files.createDirectories(path.getParent)
    // `Files.createFile` throws if the file exists, so a path in both sets fails `run` with
    // `Left`.
    Files.createFile(path)
