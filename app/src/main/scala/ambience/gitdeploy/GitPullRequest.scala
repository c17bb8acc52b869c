package ambience.gitdeploy
// Git Pull a repo branch and optionally checkout a commit or tag id
final case class GitPullRequest (repository: String, branch: Option[String], tag: Option[String], zoneId: String)
