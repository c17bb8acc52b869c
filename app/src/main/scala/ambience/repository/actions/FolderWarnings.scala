/*
 * Returns the first warning that matches a proposed folder name, or None if the name passes. The
 * slash checks use the raw name, while the empty and dot checks use the trimmed name, so "  ..  "
 * is rejected.
 */
package ambience
package repository
package actions

import ambience.repository.RepositoryModel.ActionResult
import cats.implicits._

object FolderWarnings {
  def validName(name: String): Option[ActionResult] =
    if (name.contains("/")) ActionResult("warn", "Folder name cannot contain /").some
    else if (name.contains("\\")) ActionResult("warn", "Folder name cannot contain \\").some
    else if (name.trim.isEmpty) ActionResult("warn", "Folder name required").some
    else if (name.trim == ".") ActionResult("warn", "Folder name '.' not allowed").some
    else if (name.trim == "..") ActionResult("warn", "Folder name '..' not allowed").some
    else None
}
