/*
 * Imports an uploaded archive into a repository folder. After the target is confirmed to be a
 * writable folder, the upload is spooled to a temporary file if needed and expanded into a
 * temporary directory. Each extracted entry whose extension is allowed is then added in sequence:
 * directories become folders if they are missing, and file contents are written to the chunk store
 * before a metadata document that lists the chunk ids is inserted. Rejected and failed entries are
 * counted in the final summary, and the whole import runs on the repository IO scheduler.
 */
package ambience
package repository
package actions

import java.io.FileOutputStream

import ambience.chunk.ChunkAPI
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.archive._
import better.files._
import cats.implicits._
import com.alvator.arch.BytesToObservable._
import com.alvator.arch._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson._

import scala.concurrent.duration._

//====================================================================================================================
object UploadArchive extends LoggingHelper2  {
  import Constants._
  import RepositoryModel._

  //==================================================================================================================
  lazy val panel =
    // Form shown to the user: an archive file limited to OneMB times 500, and an overwrite
    // checkbox that starts unchecked.
    Panel(
      List(
        Panel.Item(
          Panel.File, "file", "Archive File",
          Panel.FileSetup(maxSize = OneMB * 500).asJson
        ),
        Panel.Item(
          Panel.Checkbox, "overwrite", "Overwrite",
          Panel.CheckboxSetup(value = false).asJson
        )
      )
    )

  //==================================================================================================================
  def apply(
    user: User, request: Upload.Request
  ): Task[ActionResult] =
    // The audit entry is written only once run has produced a reply; if the task fails, nothing is
    // audited and the error propagates.
    run(user, request).map { reply =>
      ActionHelper.audit(
        user,
        ActionHelper.buildAction(reply, request.path.toString, "upload-archive", None))
      reply
    }

  //==================================================================================================================
  def run(user: User, request: Upload.Request): Task[ActionResult] = {
    log.info(s"run: $request")
    val basePath = request.path
    for {
      checker  <- Task.now(AccessChecker(user))
      // The lookup yields None when nothing exists at the path, and canAdd treats that the same as
      // a non-folder.
      baseItem <- Metadata(basePath)
      eReply   <- canAdd(checker, baseItem)
      reply    <- eReply match {
                    case Right(_)    => doRun(user, request)
                    case Left(reply) => Task.now(reply)
                  }
    }
    yield reply
  }

  //==================================================================================================================
  def canAdd(checker: AccessChecker, baseItem: Option[Metadata.Item]): Task[Either[ActionResult, Metadata.Folder]] =
    // Only an existing folder passes, and only if the checker grants write access; the Right
    // carries the folder, though run only tests which side it is.
    baseItem match {
      case Some(f : Metadata.Folder) =>
        checker
          .canWrite(f.path)
          .map { ok =>
            if (ok) Right(f) else Left(ActionResult("error", s"Path is not writable"))
          }
      case _ => Task.now(Left(ActionResult("error", s"Path is not a folder")))
    }

  //==================================================================================================================
  def doRun(user: User, request: Upload.Request): Task[ActionResult] = {
    val task =
      // A file-backed upload is expanded in place and never deleted here; any other upload is
      // spooled to a temporary file that is removed when the task succeeds or fails.
      withTempFile(request.file.data) { tmp =>
        // The try catches synchronous throws from expandArchive and walk, such as an unknown
        // archive suffix, and turns them into an error result; failures inside the returned task
        // are not caught here.
        try {
          val tempDir      = expandArchive(request, tmp)
          log.info(s"Files unarchived to ${tempDir.path.toString}")
          val allFiles     = tempDir.walk().toList
          val allowedFiles = allFiles.filter(isAllowed)
          // Directories always pass isAllowed, so this counts only rejected regular files.
          val disallowedCount = allFiles.length - allowedFiles.length
          log.info(s"$disallowedCount files disallowed")

          for {
            // Entries are added one at a time, starting with zero failures.
            reply <- doAddAll(user, request, tempDir.pathAsString, allowedFiles, disallowedCount, 0)
                       .onErrorHandleWith(ex => Task(tempDir.delete(true)).flatMap(_ => Task.raiseError(ex)))
          }
          yield {
            log.info("All unarchived files added")
            // Extracted files are removed after every entry was processed; if the task fails,
            // the directory is removed as well.
            tempDir.delete()
            reply
          }
        }
        catch {
          case ex : Exception =>
            log.error(s"Unarchive error $request: $ex")
            Task.now(ActionResult("error", s"Unarchive error: ${ex.getMessage}"))
        }
    }

    // File extraction, temp-file handling and chunk writes are blocking, so the whole task is
    // shifted onto the IO scheduler.
    task.executeOn(RepositoryModule.io)
  }

  //==================================================================================================================
  def isAllowed(file: File) : Boolean =
    // Directories are always kept so that folder structure is recreated even when some of their
    // files are rejected.
    if (file.isDirectory) true
    else {
      // An empty extension set allows everything; otherwise the extension is compared without its
      // dot, so "notes.txt" matches "txt" and a file with no extension must match "".
      if (RepositoryModule.UploadExtensions.isEmpty) true
      else RepositoryModule.UploadExtensions.contains(
        file.extension.map(_.stripPrefix(".")).getOrElse(""))
    }

  //==================================================================================================================
  def expandArchive(request: Upload.Request, file: File) : File = {
    val filename = request.file.filename
    // The format is chosen from the uploaded filename rather than from the file contents;
    // "data.tar.gz" and "data.tgz" both expand as Tgz.
    if (filename.endsWith(".zip"))          eitherToException(ArchiveExtractor.expand(file.toJava, ZipType))
    else if (filename.endsWith(".tgz"))     eitherToException(ArchiveExtractor.expand(file.toJava, TgzType))
    else if (filename.endsWith(".tar.gz"))  eitherToException(ArchiveExtractor.expand(file.toJava, TgzType))
    else if (filename.endsWith(".bzip2"))   eitherToException(ArchiveExtractor.expand(file.toJava, Bzip2Type))
    else throw new RuntimeException(s"Unknown archive type for $filename")
  }

  //==================================================================================================================
  def eitherToException(e: Either[String, java.io.File]): File =
    // Lets extraction failures escape as exceptions, which the try in doRun catches.
    e match {
      case Right(file) => file.toScala
      case Left(msg)   => throw new RuntimeException(msg)
    }

  //==================================================================================================================
  def doAddAll(
    user: User, request: Upload.Request,
    tempPath: String, allFiles: List[File], disallowedCount: Int, failCount: Int
  ): Task[ActionResult] = allFiles match {
    // Example: 2 rejected files and no failures give "Unarchive completed (2 disallowed, 0
    // failed)"; with both counts at zero the short message is used.
    case Nil => if (failCount+disallowedCount > 0) {
      val s = s"Unarchive completed ($disallowedCount disallowed, $failCount failed)"
      Task.now(ActionResult("info", s, None, true))
    }
    else Task.now(ActionResult("info", "Unarchive completed", None, true))

    case head :: tail =>
      doAdd(user, request, tempPath, head).flatMap { ok =>
        // A false from doAdd, meaning the target already existed, increments the failure count; an
        // exception aborts the whole import instead.
        val newCount = if (ok) failCount else failCount + 1
        doAddAll(user, request, tempPath, tail, disallowedCount, newCount)
      }
  }

  //==================================================================================================================
  def doAdd(
    user: User, request: Upload.Request,
    tempPath: String, file: File
  ): Task[Boolean] = {
    // The entry's path relative to the temp directory is appended to the target folder: with
    // tempPath "/tmp/x", the file "/tmp/x/docs/a.txt" maps to request.path / "/docs/a.txt", with
    // Windows separators turned into "/".
    val newPath =
      request.path / SafeName.unsafe(file.pathAsString.stripPrefix(tempPath).replace("\\","/"))

    // A directory that already exists is reused and still counts as success.
    if (file.isDirectory) {
      for {
        exists <- Metadata(newPath).map(_.isDefined)
        _      <- if (!exists) addFolder(newPath) else Task.unit
      }
      yield true
    }
    else {
      for {
        // With overwrite set, the existing entry is deleted first so that the existence check
        // below can pass.
        _      <- if (request.overwrite && file.isRegularFile) {
                    removeExisting(user, newPath.toString)
                  } else Task.unit
        // If something still exists at the path, no chunks are written and the entry reports
        // false.
        ok     <- ActionHelper.ensureDoesNotExist(newPath)
        // Chunks are stored before the document is inserted because the document records their
        // ids.
        chunks <- if (ok) addChunks(file) else Task.now(Nil)
        _      <- if (ok) addFile(user, newPath, file, chunks) else Task.now(Nil)
      }
      yield ok
    }
  }

  //==================================================================================================================
  def removeExisting(user: User, existing: String): Task[Unit] = {
    log.info(s"Removing existing file at $existing")
    // The delete reply is only logged; whether the add goes ahead is decided by the existence
    // check that follows.
    DeleteFile.doRun(user, DeleteFile.Info(existing)).map { reply =>
      ActionHelper.logResult(this, reply)
    }
  }

  //==================================================================================================================
  def addChunks(file: File): Task[List[ChunkAPI.ChunkId]] = {
    val chunkDB = Elixir.get[RepositoryChunks]
    chunkDB.writeFile(file.toJava)
  }

  //==================================================================================================================
  def addFolder(newPath: Path): Task[Unit] = {
    log.info(s"Adding folder $newPath")
    for { _ <- AddFolder.doRun(newPath) } yield ()
  }

  //==================================================================================================================
  def addFile(user: User, newPath: Path, file: File, chunkIds: List[ChunkAPI.ChunkId]): Task[Unit] = {
    log.info(s"Adding file $newPath")
    val newFolder =
      // The document starts with an empty acl, the file's byte size, the current time in
      // milliseconds and the uploader's id.
      Document(
        "path"           -> BsonString(newPath.toString),
        "type"           -> BsonString("file"),
        "acl"            -> BsonArray.fromIterable(Nil),
        "length"         -> BsonInt64(file.size),
        "lastModified"   -> BsonDateTime(System.currentTimeMillis()),
        "lastModifiedBy" -> BsonString(user.id),
        "chunkIds"       -> BsonArray.fromIterable(chunkIds.map(c => BsonString(c.value)))
      )

    for {
      _ <- Metadata.repository.insertOneT(newFolder)
    }
    yield ()
  }

  //==================================================================================================================
  def withTempFile[T](db: DataBytes)(fn: File => Task[T]): Task[T] =
    // Deletion is chained onto the task that fn returns, so the temp file outlives fn's work
    // rather than only the call to fn.
    db match {
      case FileDataBytes(file) => fn(File(file.toPath))
      case _ =>
        buildTempFile(db).flatMap { tmp =>
          fn(tmp).map { ret =>
            tmp.delete()
            ret
          }.onErrorHandleWith(ex => Task(tmp.delete(true)).flatMap(_ => Task.raiseError(ex)))
        }
    }

  //==================================================================================================================
  def buildTempFile(bytes: DataBytes): Task[File] = {
    // The file and its stream are opened as soon as this method is called, before the returned
    // task runs.
    val tmp: File = File.newTemporaryFile("upload-archive", "")
    // The stream is closed when every byte was written; when the byte stream fails, it is closed
    // and the file removed.
    val fos  = new FileOutputStream(tmp.toJava)

    // Each byte block is written in stream order as a side effect, and completedL waits until the
    // stream ends.
    bytes
      .observable
      .map(b => fos.write(b)).completedL
      .onErrorHandleWith(ex => Task { fos.close(); tmp.delete(true) }.flatMap(_ => Task.raiseError(ex)))
      .map(_ => fos.close())
      .as(tmp)
  }

  //==================================================================================================================
  def buildArray(set: Set[String]) : BsonArray =
    // Each string becomes a BsonString; as the input is a set, there are no duplicates and the
    // order follows the set's iteration.
    BsonArray.fromIterable(set.map(BsonString(_)))

}
//====================================================================================================================
