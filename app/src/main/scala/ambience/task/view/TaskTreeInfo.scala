/*
 * Maps container ids to FullPath.Info for a user by loading each part tree through
 * ContentsManager, dropping failed loads, and converting each tree with FullPath.build.
 */
package ambience.task.view

import ambience.module.UserDB.User
import ambience.task.PartTree
import ambience.task.manager.ContentsManager
import ambience.task.view.LogsManager.Record
import monix.eval.Task
import monix.reactive.Observable

final case class TaskTreeInfo(map: Map[String, FullPath.Info])

object TaskTreeInfo {
  def build(user: User, records: List[Record]): Task[TaskTreeInfo] =
    // Converting to a Set means a container named by several records is loaded only once.
    build(user, records.map(_.containerId).toSet)

  def build(user: User, containerIds: Set[String]): Task[TaskTreeInfo] =
    Observable.fromIterable(containerIds)
      .flatMap(getPartTree(user, _))
      .toListL
      .map(all => TaskTreeInfo(all.map(kv => kv._1 -> FullPath.build(kv._2)).toMap))

  // Containers whose part tree cannot be loaded are skipped
  def getPartTree(user: User, cId: String): Observable[(String, PartTree)] =
    Observable.fromTask(ContentsManager.getPartTree(user, cId))
      .flatMap {
        case Left(_) => Observable.empty
        case Right(pt) => Observable(cId -> pt)
      }
}
