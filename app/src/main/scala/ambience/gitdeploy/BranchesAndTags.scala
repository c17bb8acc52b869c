/*
 * Immutable record pairing one repository name with its branch and tag lists.
 */
package ambience.gitdeploy

final case class BranchesAndTags (repository: String, branches: List[String], tags: List[String])
