package ambience.etl
package file

import java.io.File

import com.alvator.arch.{Elixir, MimeInfo, MimeType, Path, SystemConfig}

import scala.jdk.CollectionConverters._

/**
 * The file steps: files and directories read, written, copied, moved, deleted, zipped and unzipped.
 * They reach only the folders `elixir.data.file.readable` / `writable` list, and what lies below them.
 */
object FileCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(
    FileReader, FileFieldReader, FileChunkReader, FileChunkFieldReader, LineDelimitedFileReader,
    LineDelimitedFileFieldReader, DirectoryReader, FileWriter, FileFieldWriter, FileFieldAppender, FileFieldCopier,
    FileFieldMover, FileFieldDeleter, DirectoryDeleter, DirectoryFieldDeleter, FileZipper, FileZipperAES, ZipWriter,
    FileUnzipper)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.file", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

  private lazy val fileConfig = Elixir.get[SystemConfig].config.getConfig("elixir.data.file")

  /** The readable folders, as canonical paths. */
  lazy val FileReadable: List[File] =
    fileConfig.getStringList("readable").asScala.map(new File(_).getCanonicalFile).toList

  lazy val FileWritable: List[File] =
    fileConfig.getStringList("writable").asScala.map(new File(_).getCanonicalFile).toList

  /** The file is one of the folders or below one; `..` and links are resolved first. */
  def isBelow(roots: List[File], file: File): Boolean = {
    val canonical = file.getCanonicalFile.toPath
    roots.exists(root => canonical.startsWith(root.toPath))
  }

  def canRead(file: File): Boolean = isBelow(FileReadable, file)

  def canWrite(file: File): Boolean = isBelow(FileWritable, file)

  def getMimeType(file: File): MimeType = MimeInfo.mimeType(Path(file.getName))
}
