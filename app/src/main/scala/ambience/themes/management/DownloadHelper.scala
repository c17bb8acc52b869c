/*
 * Exports a theme as a zip archive. run fetches the theme's stored file records from WebDB and
 * writes each one into a fresh temporary directory under its relative path. It then zips that
 * directory into output.zip inside it. Database or write errors become a Left holding the
 * exception message.
 */
package ambience.themes.management

import java.nio.file.{Files, Path, Paths}

import ambience.SystemScheduler
import ambience.theme.ThemeId
import ambience.themes.designer.FileInfo.Collection
import ambience.themes.designer.WebDB
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.Filters
import ambience.theme.ThemeName

import ZipHelper.zipDirectory

object DownloadHelper extends LoggingHelper2 {

  case class DownloadFileInfo(themeId: ThemeId,
                              themeName: ThemeName,
                              path: Path)

  implicit val scheduler: Scheduler = SystemScheduler.global

  def withThemeId(id: ThemeId) = Filters.eq("themeId", BsonString(id.value))

  def run(info: DownloadInfo): Task[Either[String, DownloadFileInfo]] = {
    // Each call gets its own directory, so separate runs never write into the same files.
    val tempDir = Files.createTempDirectory("themes-")

    WebDB.getColFileInfoByThemeId(info.themeId)
      .map(_.foreach(writeFile(tempDir)(_)))
      .map(_ => Right(buildDownloadFileInfo(tempDir, info))) onErrorHandle {
      ex => Left(ex.getMessage)
    }
  }

  def writeFile(tempDir: Path)(cfi: Collection): Unit = {
    // cfi.path is resolved against tempDir, so records keep their folder layout inside the
    // archive.
    val filePath = Paths.get(tempDir.toString, cfi.path)
    createFile(filePath)
    Files.write(filePath, cfi.bytes)
  }

  def buildDownloadFileInfo(tempDir: Path, info: DownloadInfo): DownloadFileInfo = {
    val zipPath = Paths.get(tempDir.toString, "output.zip")
    zipDirectory(tempDir, zipPath)
    DownloadFileInfo(info.themeId, info.name, zipPath)
  }

  def createFile(path: Path): Unit = {
    Files.createDirectories(path.getParent)
    // Files.createFile throws if the file already exists, so two records with the same path fail
    // the task and yield Left.
    Files.createFile(path)
  }

}
