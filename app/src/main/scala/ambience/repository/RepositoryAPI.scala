/*
 * Serves the Repository interface by combining per-user access checks, metadata lookups and chunk
 * storage. File reads build an AccessChecker for the user, look up the path's metadata and keep it
 * only if readableFile accepts it. They then stream that file's chunk ids from module.chunkDB,
 * either as an Observable or gathered into one array by bytesBuilder. Writes, folder creation and
 * deletes delegate to action objects and turn the reply's close flag into the result, while
 * listings query metadata and pass each result through the user's read checker.
 */
package ambience
package repository

import java.io.ByteArrayOutputStream

import com.alvator.arch.Path

import monix.eval.Task
import monix.reactive.Observable

import ambience.api.Repository
import ambience.chunk.ChunkAPI
import ambience.module.UserDB
import ambience.repository.actions._

class RepositoryAPI(module: RepositoryModule) extends Repository {

  /**
   * A missing path, a non-file item and an unreadable file all give None rather than an error, so
   * callers cannot tell them apart.
   */
  def readOptFileDataT(user: UserDB.User, path: Path): Task[Option[Repository.FileData]] = {
    val omd = for {
      checker <- Task.now(AccessChecker(user))
      optItem <- Metadata(path)
      optMetadata <- readableFile(checker, optItem)
    } yield optMetadata
    omd.flatMap {
      case Some(md) =>
        bytesChunkBuilder(module.chunkDB.read(md.chunkIds)).map {
          bytes => Some(Repository.FileData(path, md.lastModified, bytes))
        }
      case None =>
        Task.now(None)
    }
  }

  override def readFileDataT(user: UserDB.User, path: Path): Task[Repository.FileData] =
    // Turns the None from readOptFileDataT into a failed Task whose message names the user and
    // path.
    readOptFileDataT(user, path).flatMap {
      case Some(data) => Task.now(data)
      case _ => Task.raiseError(new RuntimeException(s"File not found (user=${user.name}): ${path.toString}"))
    }

  /**
   * Serves conditional reads: if the caller's timestamp equals the stored one, no chunks are read
   * and the result is None.
   */
  def readFileDataIfModifiedT(user: UserDB.User, path: Path, lastModified: Long): Task[Option[Repository.FileData]] = {
    val omd = for {
      checker <- Task.now(AccessChecker(user))
      optItem <- Metadata(path)
      optMetadata <- readableFile(checker, optItem)
    } yield optMetadata
    omd.flatMap {
      // Example: stored lastModified 1000 and argument 900 loads the bytes, while argument 1000
      // falls to the next case and gives None.
      case Some(md) if md.lastModified != lastModified =>
        bytesChunkBuilder(module.chunkDB.read(md.chunkIds)).map {
          bytes => Some(Repository.FileData(path, md.lastModified, bytes))
        }
      case Some(md) => Task.now(None)
      // Unlike readOptFileDataT, a missing or unreadable file fails the Task here instead of
      // giving None.
      case None => Task.raiseError(new RuntimeException(s"File not found (user=${user.name}): ${path.toString}"))
    }
  }

  def readFileO(user: UserDB.User, path: Path): Observable[Array[Byte]] = {
    val omd = for {
      checker <- Task.now(AccessChecker(user))
      optItem <- Metadata(path)
      optMetadata <- readableFile(checker, optItem)
    } yield optMetadata
    // The metadata Task runs once; its result selects either the chunk stream or an error stream,
    // so bytes arrive chunk by chunk in chunk-id order.
    Observable.fromTask(omd).flatMap {
      case Some(md) =>
        module.chunkDB.read(md.chunkIds).map(_.bytes)
      case None =>
        Observable.raiseError(new RuntimeException(s"File not found (user=${user.name}): ${path.toString}"))
    }
  }

  def readOptFileT(user: UserDB.User, path: Path): Task[Option[Array[Byte]]] = {
    val omd = for {
      checker <- Task.now(AccessChecker(user))
      optItem <- Metadata(path)
      optMetadata <- readableFile(checker, optItem)
    } yield optMetadata
    omd.flatMap {
      case Some(md) => bytesChunkBuilder(module.chunkDB.read(md.chunkIds)).map(Some.apply)
      case None => Task.now(None)
    }
  }

  override def readFileT(user: UserDB.User, path: Path): Task[Array[Byte]] =
    // Goes through readFileO, so a missing or unreadable file fails the Task rather than giving an
    // empty array.
    bytesBuilder(readFileO(user, path))

  override def writeFileT(user: UserDB.User, path: Path, data: Array[Byte]): Task[Unit] =
    // Wraps the array as a one-element stream so both overloads share the same write path.
    writeFileT(user, path, Observable.now(data))

  override def writeFileT(user: UserDB.User, path: Path, data: Observable[Array[Byte]]): Task[Unit] =
    WriteFile(user, path, data).map {
      case reply if reply.close =>
      // Throwing inside map fails the returned Task, carrying the reply's alert type and message.
      case reply => throw new RuntimeException(s"writeFileT(${user.name},$path) ${reply.alertType}: ${reply.message}")
    }

  override def createFolderT(user: UserDB.User, path: Path): Task[Boolean] =
    CreateIfNotExists.ensureExists(user, path).map(_.close)

  override def deleteFileT(user: UserDB.User, path: Path): Task[Boolean] =
    DeleteFile.run(user, DeleteFile.Info(path.toString)).map(_.close)

  def deleteFolderT(user: UserDB.User, path: Path): Task[Boolean] =
    DeleteFolder.run(user, DeleteFolder.Info(path.toString)).map(_.close)

  override def getItemT(user: UserDB.User, path: Path): Task[Option[Repository.RItem]] =
    for {
      checker <- Task.now(AccessChecker(user))
      // Permission is checked before metadata is loaded, so an unreadable path gives None just as
      // a missing one does.
      ok <- checker.canRead(path)
      optItem <- if (ok) Metadata(path) else Task.now(None)
    } yield optItem.map(toRItem)

  def getByTagO(user: UserDB.User, tag: String): Observable[Path] =
    GetByTag.run(user, tag, GetByTag.All)

  def getFilesByTagO(user: UserDB.User, tag: String): Observable[Path] =
    GetByTag.run(user, tag, GetByTag.Files)

  def getFoldersByTagO(user: UserDB.User, tag: String): Observable[Path] =
    GetByTag.run(user, tag, GetByTag.Folders)

  def getByExtensionO(user: UserDB.User, ext: String): Observable[Path] =
    GetByExtension.run(user, ext)

  override def getChildrenO(user: UserDB.User, path: Path): Observable[Repository.RItem] =
    for {
      checker <- Observable.now(AccessChecker(user))
      // Observable(...) emits the read filter once; it is then reused for every child emitted
      // below.
      readChecker <- Observable(checker.readO[Repository.RItem](_.path))
      child <- Metadata.repository.findO(ActionHelper.childFilter(path))
      item <- Metadata.toItemO(child).map(toRItem)
      visible <- readChecker(item)
    } yield visible

  override def getDescendantsO(user: UserDB.User, path: Path): Observable[Repository.RItem] =
    for {
      checker <- Observable.now(AccessChecker(user))
      readChecker <- Observable(checker.readO[Repository.RItem](_.path))
      child <- Metadata.repository.findO(ActionHelper.descendantsFilter(path))
      item <- Metadata.toItemO(child).map(toRItem)
      visible <- readChecker(item)
    } yield visible

  def canReadT(user: UserDB.User, path: Path): Task[Boolean] =
    for {
      checker <- Task.now(AccessChecker(user))
      ok <- checker.canRead(path)
    } yield ok

  def canWriteT(user: UserDB.User, path: Path): Task[Boolean] =
    for {
      checker <- Task.now(AccessChecker(user))
      ok <- checker.canWrite(path)
    } yield ok

  /**
   * Items that Metadata.optFile does not turn into a file give None without any access check.
   */
  private def readableFile(checker: AccessChecker, optF: Option[Metadata.Item]): Task[Option[Metadata.File]] =
    optF.flatMap(md => Metadata.optFile(md)) match {
      case Some(f) =>
        checker.canRead(f.path).map(ok => if (ok) Some(f) else None)
      case None =>
        Task.now(None)
    }

  private def toRItem(item: Metadata.Item): Repository.RItem = item match {
    case f: Metadata.File =>
      // Only the value of each tag is kept in the public item.
      Repository.RFile(f.path, f.tags.values.map(_.value), f.length, f.lastModified)
    case f: Metadata.Folder =>
      Repository.RFolder(f.path, f.tags.values.map(_.value))
  }

  private def bytesChunkBuilder(o: Observable[ChunkAPI.Chunk]): Task[Array[Byte]] =
    bytesBuilder(o.map(_.bytes))

  /**
   * Example: chunks [1,2] and [3] give [1,2,3]; no chunks give an empty array, and a single chunk
   * is returned as the same array without copying.
   */
  private def bytesBuilder(o: Observable[Array[Byte]]): Task[Array[Byte]] =
    o.toListL.map {
      case Nil => Array.emptyByteArray
      case bytes :: Nil => bytes
      case list =>
        val baos = new ByteArrayOutputStream()
        list.foreach(bytes => baos.write(bytes))
        baos.toByteArray
    }
}
