package ambience.task

/** A number of log items for a user */
final case class LogResult(user: String, items: List[DailyLog])
