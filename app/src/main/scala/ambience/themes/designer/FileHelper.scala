/*
 * Lists the regular files under the project's web root that the themes designer should process,
 * and reads their bytes. The exclusion globs are loaded lazily from project configuration on first
 * use. Directory globs match the slash-normalised path relative to the web root, while file globs
 * match only the bare filename. buildFilePaths splits the sorted list into batches.
 */
package ambience
package themes
package designer

import ambience.module.ProjectConfig
import ambience.theme.FilePath
import com.alvator.arch.{Elixir, Glob, GlobMatcher, LoggingHelper2}

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*

object FileHelper extends LoggingHelper2:

  lazy val projectConfig = Elixir.get[ProjectConfig]

  lazy val dir = java
    .nio
    .file
    .FileSystems
    .getDefault
    .getPath(projectConfig.WebRootDir.getAbsolutePath)

  lazy val excludePaths: List[Glob] = projectConfig
    .pc
    .getStringList("modules.themes.exclude-paths")
    .asScala
    .map(Glob(_))
    .toList

  lazy val excludeFiles: List[Glob] = projectConfig
    .pc
    .getStringList("modules.themes.exclude-files")
    .asScala
    .map(Glob(_))
    .toList

  val batchSize = 100

  def buildFilePaths(path: Path = dir): List[List[Path]] =
    // For example, 250 kept files give three batches of 100, 100 and 50.
    buildFilePathList(path).grouped(this.batchSize).toList

  // Regular files under path, skipping hidden and excluded ones, in sorted order
  def buildFilePathList(path: Path = dir): List[Path] =
    Files
      .walk(path)
      .filter(p => Files.isRegularFile(p))
      .filter(p => !p.getFileName.toString.startsWith("."))
      .filter(keepPath(_))
      .filter(keepFile(_))
      .sorted()
      .iterator
      .asScala
      .toList

  def keepPath(path: Path): Boolean =
    keepPath(normalisePath(toRelativePath(path).toString))

  def keepPath(relPath: String): Boolean = !excludePaths.exists: glob =>
    GlobMatcher.matches(relPath, glob)

  def keepFile(path: Path): Boolean = keepFile(path.getFileName.toString)

  def keepFile(filename: String): Boolean = !excludeFiles.exists: glob =>
    GlobMatcher.matches(filename, glob)

  def readBytes(fi: FileInfo.Collection): Array[Byte] = readBytes(absolutePath(fi.path))

  def readBytes(p: Path): Array[Byte] = Files.readAllBytes(p)

  def absolutePath(p: FilePath) = java.nio.file.Paths.get(dir.toString, s"/$p")

  /**
   * Backslash separators become slashes, so path globs always see forward slashes.
   */
  def normalisePath(p: String): String = p.replace("\\", "/")

  def toRelativePath(path: Path): Path =
    // Drops the web root's leading name elements, so root/css/site.css yields css/site.css, and
    // path must lie under dir.
    path.subpath(dir.getNameCount(), path.getNameCount())
end FileHelper
