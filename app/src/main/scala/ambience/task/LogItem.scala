package ambience.task

/** An item in the complete task log for a user */
final case class LogItem(containerId: String, containerName: String, taskId: String, taskName: String, fullPath: List[String], when: Long, description: String)
