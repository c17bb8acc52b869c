/*
 * Unpacks an archive file into a fresh temporary directory. expand hands the input to unArchive,
 * which runs the archive type's decompressor into a temporary file and returns a lazy Observable
 * of folder and file entries read back from it. buildOutput consumes that stream, creating folders
 * and writing bytes under the target directory, with inside rejecting names that leave it. Only
 * failures inside unArchive's try become a logged Left message.
 */
package ambience.repository.archive

import java.io.{File, InputStream}
import java.nio.file.Files

import ambience.etl.src.isChildOf
import com.alvator.arch.{ARM, LoggingHelper2, enrichFile, enrichInputStream, enrichOutputStream}
import monix.eval.Task
import monix.execution.Scheduler
import monix.execution.schedulers.CanBlock
import monix.reactive.Observable
import org.apache.commons.compress.archivers.{ArchiveEntry, ArchiveInputStream}

object ArchiveExtractor extends LoggingHelper2 {

  sealed trait ArchiveContent extends Product with Serializable

  final case class ArchiveFolder(name: String) extends ArchiveContent

  final case class ArchiveFile(name: String, bytes: Array[Byte]) extends ArchiveContent


  def expand(file: File, archiveType: ArchiveType): Either[String, File] = {
    // The caller receives this directory on success; it is deleted here only when unarchiving fails.
    val tmpDir = Files.createTempDirectory("repository-archive-").toFile

    ARM.run {
      arm =>
        val fis = arm.manage(file.input.buffered)
        unArchive(archiveType, fis) match {
          case Right(contents) =>
            val task = buildOutput(tmpDir, contents)
            // Blocks the calling thread until every entry is written, then yields tmpDir.
            Right(task.runSyncUnsafe()(Scheduler.global, CanBlock.permit))
          case Left(err)       =>
            // Nothing has been written yet, so the directory is empty and File.delete can remove
            // it.
            tmpDir.delete()
            Left(err)
        }
    }
  }

  trait TempFile {

    def file: File

    def close(): Unit
  }

  private class MyTempFile(val file: File) extends TempFile {

    /**
     * Deleting only when the file still exists makes repeated close calls harmless.
     */
    override def close(): Unit = {
      if (file.exists()) {
        file.delete()
      }
    }
  }

  def tempFile(arm: ARM, prefix: String, suffix: String): TempFile = arm.manage(new MyTempFile(File.createTempFile(prefix, suffix)))

  def unArchive(archType: ArchiveType, input: InputStream): Either[String, Observable[ArchiveContent]] = {
    try {
      ARM.run {
        outerArm =>
          // The archive type's storeFormat serves as the temp file's suffix.
          val uncompressedFile = tempFile(outerArm, "archival-uncompressed-extract", archType.storeFormat)
          // The copy runs in its own ARM scope, which ends before entries opens the same temp file
          // for reading.
          ARM.run {
            arm =>
              val outStream = arm.manage(uncompressedFile.file.output.buffered)
              val in        = arm.manage(archType.decompressor(input))
              in.copyTo(outStream)
          }
          Right(entries(archType, uncompressedFile))
      }
    }
    catch {
      case ex: Exception =>
        val msg = s"Unable to unarchive stream using ${archType.storeFormat}: ${ex.getMessage}"
        log.error(msg, ex)
        Left(msg)
    }
  }

  def buildOutput(path: File, contents: Observable[ArchiveContent]): Task[File] = {
    // Entries are mapped for their side effects only; completedL discards the results and the Task
    // yields path once the stream ends.
    contents.map {
      case ArchiveFile(name, data) =>
        val file = inside(path, name)
        // A file entry may come before its folder entry, so parent folders are created here.
        file.getParentFile.mkdirs()
        Files.write(file.toPath, data)
      case ArchiveFolder(name)     =>
        inside(path, name).mkdirs()
      case other                   =>
        throw new MatchError(s"Unexpected match option: $other")
    }
      .completedL
      .map(_ => path)
  }

  // An entry whose name would lead out of the extraction folder, e.g. through "..", fails the extraction.
  def inside(path: File, name: String): File = {
    val file = new File(path, SafeName.safe(name))
    if (!file.isChildOf(path))
      throw new java.io.IOException(s"Archive entry $name is outside the extraction folder")
    file
  }

  def entries(archType: ArchiveType, file: TempFile): Observable[ArchiveContent] = {
    def release(ais: ArchiveInputStream[_ <: ArchiveEntry]): Task[Unit] = Task(ais.close())

    // The archive stream is opened as soon as this method is called, not when the Observable is
    // subscribed.
    val archiveInput = archType.archiveStream(file.file.input.buffered)
    // bracket runs release once the entry stream completes, fails or is cancelled.
    Observable.apply[ArchiveInputStream[_ <: ArchiveEntry]](archiveInput).bracket(entries)(release)
  }

  private def entries(in: ArchiveInputStream[_ <: ArchiveEntry]): Observable[ArchiveContent] = {
    // getNextEntry returns null at the end of the archive, which ends the stream.
    Option(in.getNextEntry) match {
      case Some(entry) =>
        // A file's bytes must be read now, before the next getNextEntry moves the stream past
        // them.
        val content = if (entry.isDirectory) ArchiveFolder(entry.getName) else ArchiveFile(entry.getName, in.contents)
        // defer postpones reading the next entry until downstream asks for it, so entries are read
        // one at a time.
        Observable.cons(content, Observable.defer(entries(in)))
      case None        =>
        Observable.empty[ArchiveContent]
    }
  }

}
