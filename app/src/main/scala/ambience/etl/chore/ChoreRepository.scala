package ambience.etl.chore

import ambience.api.Repository
import ambience.api.Repository.RFolder
import ambience.module.CurrentUser
import com.alvator.arch.{Elixir, Path}
import com.alvator.repository.RMLRepository
import monix.execution.Scheduler

/**
 * The files the job engine reads, by repository path, as the current user: files through the
 * report engine's RMLRepository, folders through the platform's Repository.
 */
object ChoreRepository {
  private[chore] val IO: Scheduler = Scheduler.io("chore-repository")

  def getFile(name: String): Option[ChoreFileObject] =
    Elixir.get[RMLRepository].getFile(name).map(new ChoreFileObject.File(_)).orElse(getFolder(name))

  /** The Java form: null when there is no such file or folder. */
  def getFileJ(name: String): ChoreFileObject = getFile(name).orNull

  private def getFolder(name: String): Option[ChoreFileObject] = CurrentUser.get.flatMap { user =>
    Elixir.get[Repository].getItemT(user, Path(name)).runSyncUnsafe()(IO, implicitly).collect {
      case RFolder(path, _) => new ChoreFileObject.Folder(user, path)
    }
  }
}
