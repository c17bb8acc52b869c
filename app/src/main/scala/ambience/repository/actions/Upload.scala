/*
 * Uploads a file into a repository folder. `run` looks up metadata for the target folder and the
 * new child path, then runs the checks in `canAdd`. Only if they pass does `doRun` stream the data
 * into chunk storage, delete any file being replaced, and insert a metadata document that lists
 * the chunk ids. Refused checks come back as an error ActionResult, not a failed Task, and `apply`
 * audits every reply.
 */
package ambience.repository.actions

import ambience.chunk.ChunkAPI.ChunkId
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.Metadata.{File, Folder, Item}
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.{AccessChecker, Metadata, RepositoryChunks, RepositoryModule}
import cats.data.EitherT
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import com.alvator.gravity.Gravity.FileUploadItem
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonInt64, BsonString}

import ActionHelper.{audit, buildAction, logResult}

object Upload extends LoggingHelper2 {
  lazy val FileSetupJson: Json = Panel.FileSetup(
    maxSize = RepositoryModule.MaxFileSize,
    allowedExtensions = RepositoryModule.UploadExtensions.toSet
  ).asJson
  lazy val panel: Panel = Panel(List(
    Panel.Item(Panel.File, "file", "File", FileSetupJson),
    Panel.Item(Panel.Checkbox, "overwrite", "Overwrite", Panel.CheckboxSetup(value = false).asJson)
  ))
  final case class Request(file: FileUploadItem, path: Path, overwrite: Boolean)

  /**
   * The audit path is rebuilt from the same folder and filename that `run` uses, and it is
   * recorded whether the reply is info or error.
   */
  def apply(user: User, request: Request): Task[ActionResult] = for {
    reply <- run(user, request)
    path  = request.path / request.file.filename
    _     = audit(user, buildAction(reply, s"$path", "upload", None))
  } yield reply

  def run(user: User, request: Request): Task[ActionResult] = {
    log.info(s"run: $request")
    val basePath = request.path
    val newPath = basePath / request.file.filename
    for {
      checker <- Task.now(AccessChecker(user))
      baseItem <- Metadata(basePath)
      childItem <- Metadata(newPath)
      // A Right carries the parent folder on to `doRun`; a Left is already the reply to return.
      check <- canAdd(checker, baseItem, childItem, request)
      reply <- check match {
        case Right(folder) =>
          // `childItem` becomes `existing`, so a file being overwritten is deleted inside `doRun`.
          doRun(user, request, folder, childItem)

        case Left(msg) => Task.now(msg)
      }
    } yield reply
  }

  def canAdd(checker: AccessChecker, baseItem: Option[Item], childItem: Option[Item], request: Request):
  Task[Either[ActionResult, Folder]] = baseItem match {
    case Some(f: Folder) =>
      // EitherT stops at the first Left, so the extension check runs before the write check, which
      // runs before the child check; a disallowed file sent to a read-only folder reports
      // "disallowed".
      val ret: EitherT[Task, ActionResult, Folder] = for {
        _ <- EitherT(allowedExtension(request.file.filename))
        _ <- EitherT(checker.canWrite(f.path).map(ok => if (ok) Right(true) else Left(ActionResult("error", "Path is not writable"))))
        _ <- EitherT(childWritable(checker, f, childItem, request.overwrite))
      } yield f
      ret.value

    // Reached both when nothing exists at the base path and when the base path is a file.
    case _ => Task.now(Left(ActionResult("error", "Path is not a folder")))
  }

  /**
   * An empty extension set allows every name. Otherwise the name is lowercased before its
   * extension is looked up, and a name with no extension is looked up as "".
   */
  def allowedExtension(filename: String): Task[Either[ActionResult, Unit]] = Task {
    if (RepositoryModule.UploadExtensions.isEmpty) {
      Right(())
    } else if (RepositoryModule.UploadExtensions.contains(Path(filename.toLowerCase).extension.getOrElse(""))) {
      Right(())
    } else {
      Left(ActionResult("error", s"File $filename disallowed"))
    }
  }

  def childWritable(checker: AccessChecker, f: Folder, childItem: Option[Item], overwrite: Boolean):
  Task[Either[ActionResult, Folder]] = childItem match {
    // A folder at the target path is always refused, even with overwrite set.
    case Some(child: Folder) =>
      Task.now(Left(ActionResult("error", "Cannot overwrite a folder with a file")))

    // Replacing a file needs the overwrite flag and write access to the file itself, on top of
    // write access to the folder.
    case Some(child: File) =>
      if (overwrite) {
        checker.canWrite(child.path).map(ok => if (ok) Right(f) else Left(ActionResult("error", "File is read-only")))
      } else {
        Task.now(Left(ActionResult("error", "File already exists")))
      }

    case None => Task.now(Right(f))
  }

  /**
   * Runs only after canAdd has passed. The new chunks are written first, so a failed stream leaves
   * any existing item at the target path in place; it is deleted before the file record is inserted.
   */
  def doRun(user: User, request: Request, base: Folder, existing: Option[Item]): Task[ActionResult] = for {
    chunkIds <- addChunks(request)
    _        <- removeExisting(user, existing)
    reply    <- addFile(user, request, base, chunkIds)
  } yield reply

  def removeExisting(user: User, existing: Option[Item]): Task[Unit] = existing match {
    case Some(item) =>
      log.info(s"Removing existing file at ${item.path}")
      for {
        // The delete reply is only logged, so `addFile` still runs after an error reply; a failed
        // Task would still stop the chain.
        reply <- DeleteFile.doRun(user, DeleteFile.Info(s"${item.path}"))
        _ = logResult(this, reply)
      } yield ()

    case None => Task.unit
  }

  def addChunks(request: Request): Task[List[ChunkId]] = {
    val chunkDB = Elixir.get[RepositoryChunks]
    // The ids returned here are stored unchanged as the new record's chunkIds.
    chunkDB.write(request.file.data.observable)
  }

  def addFile(user: User, request: Request, base: Folder, chunkIds: List[ChunkId]): Task[ActionResult] = {
    val basePath = request.path
    val newPath = basePath / request.file.filename
    // The record starts with an empty acl. Its length comes from the request, not from the written
    // chunks, and lastModified is server time in milliseconds.
    val newFile = Document(
      "path"           -> BsonString(s"$newPath"),
      "type"           -> BsonString("file"),
      "acl"            -> BsonArray.fromIterable(List[BsonString]()),
      "length"         -> BsonInt64(request.file.length),
      "lastModified"   -> BsonDateTime(System.currentTimeMillis),
      "lastModifiedBy" -> BsonString(user.id),
      "chunkIds"       -> BsonArray.fromIterable(chunkIds.map(c => BsonString(c.value)))
    )

    Metadata.repository.insertOneT(newFile)
      .map(_ => ActionResult("info", "File added successfully", close = true))
      .onErrorHandle(ex => {
        log.error(s"Database error: $ex", ex)
        ActionResult("error", "Database error")
      })
  }
}
