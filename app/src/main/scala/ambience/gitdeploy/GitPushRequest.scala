package ambience.gitdeploy
// Add all files, commit with an optional message and push a branch.  Optionally add a tag.
// Git add / commit/ push and tag if present
final case class GitPushRequest (repository: String, branch: String, message: Option[String], tag: Option[String], zoneId: String)
