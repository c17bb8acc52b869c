package ambience
package repository
package git

final case class RepoBranch(repo: Repository, branch: Branch) {
  override def toString = s"$safeRepo:${branch.value}"

  // Repository without anything up to and including the last '@'
  lazy val safeRepo = {
    // For "u@h:r.git" this gives "h:r.git"; with no '@' the value is unchanged.
    val idx = repo.value.lastIndexOf('@')
    if (idx >= 0) repo.value.substring(idx + 1) else repo.value
  }
}
