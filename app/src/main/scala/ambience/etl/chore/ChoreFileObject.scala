package ambience.etl.chore

import java.io.{IOException, InputStream}

import ambience.api.Repository
import ambience.api.Repository.{RFile, RFolder}
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, Path}
import com.alvator.repository.RMLFileObject

/**
 * A file or folder of the platform's repository as the job engine (com.alvator.v2.jobengine) reads it: job, Ant and
 * data source files, and the folders a file loop walks. The `J` members are the Java forms.
 */
sealed trait ChoreFileObject {
  def getPath: Path
  def getName: String = getPath.name
  def getPathString: String = getPath.toString
  /** The extension without its dot, null when the name has none. */
  def getExtension: String = getPath.extension.orNull
  def isFolder: Boolean
  def isData: Boolean = !isFolder
  def lastModified: Long
  def getInputStream: InputStream
  def getChildren: Seq[ChoreFileObject]
  def getChildrenJ: Array[ChoreFileObject] = getChildren.toArray
  /** The file as the report and data engine (com.alvator.report2, com.alvator.data2) reads it. */
  def toRMLFileObject: RMLFileObject
}

object ChoreFileObject {
  /** A file, read through the report engine's repository. */
  final class File(file: RMLFileObject) extends ChoreFileObject {
    def getPath: Path                 = file.getPath
    def isFolder: Boolean             = false
    def lastModified: Long            = file.lastModified
    def getInputStream: InputStream   = file.getInputStream
    def getChildren: Seq[ChoreFileObject] = Nil
    def toRMLFileObject: RMLFileObject = file
  }

  /** A folder of the platform's repository, its children listed as the user. */
  final class Folder(user: User, path: Path) extends ChoreFileObject {
    def getPath: Path               = path
    def isFolder: Boolean           = true
    def lastModified: Long          = 0L
    def getInputStream: InputStream = throw new IOException(s"$path is a folder")
    def getChildren: Seq[ChoreFileObject] =
      Elixir.get[Repository].getChildrenO(user, path).toListL.runSyncUnsafe()(ChoreRepository.IO, implicitly).flatMap {
        case RFolder(p, _)       => Some(new Folder(user, p))
        case RFile(p, _, _, _)   => ChoreRepository.getFile(p.toString)
      }
    def toRMLFileObject: RMLFileObject = throw new IOException(s"$path is a folder")
  }
}
