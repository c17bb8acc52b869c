/*
 * Immutable records pair one task part with its container name, linked tasks and comments.
 */
package ambience.task

/**
 * Parent and blocker are optional, and the three lists may be empty.
 */
final case class TaskView(
  containerName: String,
  part: Part,
  parentTask: Option[LinkedTask],
  blockerTask: Option[LinkedTask],
  subTasks: List[LinkedTask],
  blockedTasks: List[LinkedTask],
  comments: List[Comment]
)

/**
 * Repeats every TaskView field and adds description and comment HTML strings.
 */
final case class TaskViewExtras(
  containerName: String,
  part: Part,
  parentTask: Option[LinkedTask],
  blockerTask: Option[LinkedTask],
  subTasks: List[LinkedTask],
  blockedTasks: List[LinkedTask],
  comments: List[Comment],
  descriptionHtml: String,
  commentsHtml: List[String]
)
