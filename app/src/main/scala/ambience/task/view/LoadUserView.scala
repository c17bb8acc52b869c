/*
 * Builds a UserView of the tasks assigned to a given name; run takes all of them, while runActive
 * drops those whose status is Completed or Cancelled. Both load the container id-to-name map,
 * query the contents collection for matching documents, gather tree info for only the containers
 * those tasks sit in, and then pair each task with its container name and path in that tree.
 */
package ambience
package task
package view

import com.alvator.codex.*

import monix.eval.Task
import monix.reactive.Observable

import module.UserDB.User
import task.manager.*

object LoadUserView:
  def run(user: User, name: String): Task[UserView] = 
    for
      containerMap <- ContainerManager.getContainerMap()
      tasks        <- buildTasks(user, name)
      // toSet removes repeats, so tasks that share a container ask for its tree info only once.
      ttInfo       <- TaskTreeInfo.build(user, tasks.map(_.containerId).toSet)
      userView     <- Task(buildUserView(name, containerMap, ttInfo, tasks))
    yield userView
    
  def runActive(user: User, name: String): Task[UserView] = 
    for
      containerMap <- ContainerManager.getContainerMap()
      tasks        <- buildActiveTasks(user, name)
      ttInfo       <- TaskTreeInfo.build(user, tasks.map(_.containerId).toSet)
      userView     <- Task(buildUserView(name, containerMap, ttInfo, tasks))
    yield userView
    
  def buildTasks(user: User, name: String): Task[List[LinkedTask]] = 
    import org.mongodb.scala.bson.*

    for
      coll   <- Collections.contentsCltnT
      // Each document can yield zero or more LinkedTasks, and fromIterable flattens them, so a
      // document that builds no task is simply skipped.
      tasks  <- coll.findO(CodexFilter.Eq("assignedTo", BsonString(name)))
                  .flatMap(doc => Observable.fromIterable(LinkedTaskBuilder(doc)))
                  .toListL
    yield tasks

  def buildActiveTasks(user: User, name: String): Task[List[LinkedTask]] = 
    import org.mongodb.scala.bson.*

    val active = CodexFilter.Not(CodexFilter.In("status", Set(BsonString("Completed"), BsonString("Cancelled"))))
    val filter = CodexFilter.And(CodexFilter.Eq("assignedTo", BsonString(name)), active)

    for
      coll   <- Collections.contentsCltnT
      tasks  <- coll.findO(filter)
                  .flatMap(doc => Observable.fromIterable(LinkedTaskBuilder(doc)))
                  .toListL
    yield tasks

  def buildUserView(name: String, containerMap: Map[String, String], ttInfo: TaskTreeInfo, tasks: List[LinkedTask]): UserView =
    // A task whose container is missing from the map is shown as "<unknown>", and one whose
    // container has no tree info gets an empty path rather than failing.
    UserView(
      name,
      tasks.map: task =>
        val containerName = containerMap.getOrElse(task.containerId, "<unknown>") 
        val fullPath      = ttInfo.map.get(task.containerId).map(_.getFullPath(task._id).map(_.part.name)).getOrElse(Nil)
        UserViewTask(task.containerId, containerName, fullPath, task)
    )
