/*
 * Declares the file repository's operations, each done on behalf of the user passed in. Every
 * method returning a Task ends in T and every one returning an Observable ends in O. Reads come
 * back whole as bytes or FileData, or as a stream of byte chunks. Writes take an array or a chunk
 * stream. Listings and tag or extension lookups give RItem values or bare paths. The companion
 * holds FileData and the sealed RItem family of RFile and RFolder.
 */
package ambience.api

import ambience.module.UserDB
import com.alvator.arch.Path
import monix.eval.Task
import monix.reactive.Observable

/**
 * The file repository: folders and files by path, with tags and access rules. Reads and writes
 * are done for a user and only where the user may. Registered by the repository module.
 */
trait Repository {
  import Repository._

  /**
   * The Opt variants wrap their result in Option, while the plain ones return the value itself, so
   * a caller that must handle an absent file reaches for the Opt form.
   */
  def readFileDataT(user: UserDB.User, path: Path): Task[FileData]
  def readOptFileDataT(user: UserDB.User, path: Path): Task[Option[FileData]]
  def readFileDataIfModifiedT(user: UserDB.User, path: Path, lastModified: Long): Task[Option[FileData]]
  def readFileO(user: UserDB.User, path: Path): Observable[Array[Byte]]
  def readFileT(user: UserDB.User, path: Path): Task[Array[Byte]]
  def readOptFileT(user: UserDB.User, path: Path): Task[Option[Array[Byte]]]

  def writeFileT(user: UserDB.User, path: Path, data: Array[Byte]): Task[Unit]
  def writeFileT(user: UserDB.User, path: Path, data: Observable[Array[Byte]]): Task[Unit]
  def createFolderT(user: UserDB.User, path: Path): Task[Boolean]
  def deleteFileT(user: UserDB.User, path: Path): Task[Boolean]
  def deleteFolderT(user: UserDB.User, path: Path): Task[Boolean]

  def getItemT(user: UserDB.User, path: Path): Task[Option[RItem]]
  def getChildrenO(user: UserDB.User, path: Path): Observable[RItem]
  def getDescendantsO(user: UserDB.User, path: Path): Observable[RItem]
  def getByTagO(user: UserDB.User, tag: String): Observable[Path]
  def getFilesByTagO(user: UserDB.User, tag: String): Observable[Path]
  def getFoldersByTagO(user: UserDB.User, tag: String): Observable[Path]
  def getByExtensionO(user: UserDB.User, ext: String): Observable[Path]

  def canReadT(user: UserDB.User, path: Path): Task[Boolean]
  def canWriteT(user: UserDB.User, path: Path): Task[Boolean]
}

object Repository {
  final case class FileData(path: Path, lastModified: Long, bytes: Array[Byte])

  /**
   * Sealed, so a match over RFile and RFolder is checked as exhaustive.
   */
  sealed trait RItem {
    def path: Path
    def tags: Set[String]
  }

  /**
   * Only files carry a length and modification time; an RFolder holds just its path and tags.
   */
  final case class RFile(path: Path, tags: Set[String], length: Long, lastModified: Long) extends RItem

  final case class RFolder(path: Path, tags: Set[String]) extends RItem
}
