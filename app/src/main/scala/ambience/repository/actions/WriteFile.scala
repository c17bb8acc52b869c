/*
 * Stores a byte stream as a file at a repository path, either creating a new metadata record or
 * replacing the contents of an existing file. apply runs the write and then audits the reply. run
 * loads metadata for the path and its parent, and canAdd with childWritable turns the permission
 * checks into either a Target or an error reply. doRun backs up any existing file, stores the
 * stream as chunks, then inserts or updates the metadata document.
 */
package ambience.repository.actions

import ambience.module.UserDB.User
import ambience.chunk.ChunkAPI.{ChunkId, DefaultChunkBuilder}
import ambience.repository.actions.ActionHelper.{audit, buildAction}
import ambience.repository.{AccessChecker, Metadata, RepositoryChunks}
import ambience.repository.Metadata.{File, Folder, Item, repository}
import ambience.repository.RepositoryModel.ActionResult
import cats.data.EitherT
import com.alvator.arch.Elixir.get
import com.alvator.arch.{LoggingHelper2, Path}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonInt64, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Updates}

object WriteFile extends LoggingHelper2 {
    /**
     * Resolved through get on first use, not when the object initialises.
     */
    lazy val chunkDB = get[RepositoryChunks]

    final case class Target(folder: Folder, file: Option[File])

    /**
     * Immutable running total of byte count and chunk ids in stream order; addBytes stores the
     * array as one chunk and returns a new value, e.g. length 10 plus a 5-byte array gives 15 with
     * the new id appended.
     */
    final case class ChunkInfo(length: Long = 0, chunkIds: Vector[ChunkId] = Vector.empty) {
        def addBytes(bytes: Array[Byte]): Task[ChunkInfo] =
            chunkDB insert DefaultChunkBuilder.buildChunk(bytes) map {
                chunkId => ChunkInfo(length + bytes.length, chunkIds :+ chunkId)
            }
    }

    // -- Entry

    def apply(user: User, path: Path, data: Observable[Array[Byte]]): Task[ActionResult] =
        for {
            reply <- run(user, path, data)
            // Bound with = so audit is called after run finishes, for error replies too, and its
            // return value is not sequenced into the Task.
            _     =  audit(user, buildAction(reply, path.toString, "write-file", None))
        } yield reply

    // -- Business Logic

    def run(user: User, path: Path, data: Observable[Array[Byte]]): Task[ActionResult] = {
        // The parent must already be a writable folder; the target path itself may or may not
        // exist yet.
        val basePath = path.parent

        for {
            checker   <- Task.now(AccessChecker(user))
            baseItem  <- Metadata(basePath)
            childItem <- Metadata(path)
            // A Left carries an error reply straight back, so nothing is written.
            reply     <- canAdd(checker, baseItem, childItem) flatMap {
                case Right(target) => doRun(user, path, data, target)
                case Left(reply)   => Task.now(reply)
            }
        } yield reply
    }

    def canAdd
    (checker: AccessChecker, baseItem: Option[Item], childItem: Option[Item]): Task[Either[ActionResult, Target]] =
        baseItem match {
            case Some(f: Folder) =>
                val ret =
                    for {
                        // Wrapping in EitherT short-circuits: if the folder is not writable,
                        // childWritable is never consulted.
                        _     <- EitherT(checker canWrite f.path map {
                            case true  => Right(true)
                            case false => Left(ActionResult("error", "Path is not writable"))
                        })

                        reply <- EitherT(childWritable(checker, f, childItem))
                    } yield reply

                ret.value

            // Covers a missing parent as well as a parent that is a file.
            case _ => Task.now(Left(ActionResult("error", "Path is not a folder")))
        }

    def childWritable
    (checker: AccessChecker, f: Folder, childItem: Option[Item]): Task[Either[ActionResult, Target]] =
        // A new name needs only folder write access; an existing file also needs its own write
        // permission.
        childItem match {
            case Some(_: Folder) => Task.now(Left(ActionResult("error", "Cannot overwrite a folder with a file")))
            case Some(child: File) =>
                checker canWrite child.path map {
                    case true  => Right(Target(f, Some(child)))
                    case false => Left(ActionResult("error", "File is read-only"))
                }

            case None => Task.now(Right(Target(f, None)))
        }

    def doRun(user: User, path: Path, data: Observable[Array[Byte]], target: Target): Task[ActionResult] =
        for {
            // For an existing file, BackupVersion.run runs before any new chunks are stored, and
            // its optional id decides between update and insert; a new path yields None and an
            // insert.
            existingId <- target.file map { file => BackupVersion.run(user, file.path) } getOrElse Task.now(None)
            chunkInfo  <- addChunks(data)
            reply      <- existingId match {
                case Some(id) => updateFile(user, id, chunkInfo)
                case None     => addFile(user, path, chunkInfo)
            }
        } yield reply

    def addChunks(data: Observable[Array[Byte]]): Task[ChunkInfo] =
        // Chains each addBytes onto the previous Task, so chunks are inserted one at a time in
        // stream order; an empty stream gives length 0 and no ids. The fold yields a nested Task,
        // which flatten collapses.
        data
            .foldLeftL(Task.now(ChunkInfo()))((info, bytes) => info flatMap { _.addBytes(bytes) })
            .flatten

    def addFile(user: User, path: Path, chunkInfo: ChunkInfo): Task[ActionResult] = {
        // A new file starts with an empty acl.
        val newFile: Document = Document(
            "path"           -> BsonString(path.toString),
            "type"           -> BsonString("file"),
            "acl"            -> BsonArray.fromIterable(Nil),
            "length"         -> BsonInt64(chunkInfo.length),
            "lastModified"   -> BsonDateTime(System.currentTimeMillis),
            "lastModifiedBy" -> BsonString(user.id),
            "chunkIds"       -> BsonArray.fromIterable(chunkInfo.chunkIds map { c => BsonString(c.value) })
        )

        // Database failures are logged and turned into an error reply instead of failing the Task.
        repository.insertOneT(newFile).map(_ => ActionResult("info", "File added successfully", close = true))
            .onErrorHandle {x =>
                log.error(s"Database error: $x", x)
                ActionResult("error", "Database error")
            }
    }

    def updateFile(user: User, id: BsonObjectId, chunkInfo: ChunkInfo): Task[ActionResult] = {
        // Only these four fields change; path, type and acl on the existing record are left as
        // they were.
        val updates = Updates.combine(
            Updates.set("length", BsonInt64(chunkInfo.length)),
            Updates.set("lastModified", BsonDateTime(System.currentTimeMillis)),
            Updates.set("lastModifiedBy", BsonString(user.id)),
            Updates.set("chunkIds", BsonArray.fromIterable(chunkInfo.chunkIds map { c => BsonString(c.value) }))
        )

        repository.updateOneT(Filters.eq("_id", id), updates).map(_ => ActionResult("info", "File updated successfully", close = true))
            .onErrorHandle {x =>
                log.error(s"Database error: $x", x)
                ActionResult("error", "Database error")
            }
    }
}
