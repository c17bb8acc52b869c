package ambience
package rmlengine

import java.io.{ByteArrayInputStream, InputStream}

import ambience.api.Repository
import ambience.module.CurrentUser
import com.alvator.arch.{Elixir, Path}
import com.alvator.repository.{RMLFileObject, RMLRepository}
import monix.execution.Scheduler

/**
 * The report engine's repository: the files of the platform's Repository, read as the current
 * user (set by AuthWrapper.withUser while a report renders). Without a current user no file is
 * found.
 */
class UserRMLRepository extends RMLRepository {

  def getFile(name: String): Option[RMLFileObject] = CurrentUser.get.flatMap { user =>
    Elixir.get[Repository].readOptFileDataT(user, Path(name)).runSyncUnsafe()(UserRMLRepository.IO, implicitly)
      .map(data => new UserRMLRepository.FileObject(this, data))
  }
}

object UserRMLRepository {
  private val IO = Scheduler.io("rml-repository")

  final class FileObject(repository: RMLRepository, data: Repository.FileData) extends RMLFileObject {
    def getPath: Path = data.path
    def getRepository: RMLRepository = repository
    def isFolder: Boolean = false
    def isData: Boolean = true
    def lastModified: Long = data.lastModified
    def getInputStream: InputStream = new ByteArrayInputStream(data.bytes)
    def compareTo(o: RMLFileObject): Int = getPathString.compareTo(o.getPathString)
  }
}
