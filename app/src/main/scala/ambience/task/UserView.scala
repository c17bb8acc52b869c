/*
 * Holds a user's name and their linked tasks, each placed by container id, name and path.
 */
package ambience.task

final case class UserView(
    username: String,
    tasks: List[UserViewTask]
)
final case class UserViewTask(
    containerId: String,
    containerName: String,
    fullPath: List[String],
    task: LinkedTask
)
