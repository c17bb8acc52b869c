/*
 * Renames an imported group, pages and templates whose names already exist, and leaves other names
 * as they are. The companion builds old-to-new maps from the import's JSON names and the current
 * name lists. The lookup methods return the mapped name, or the old name when it has no entry.
 */
package ambience.cms.management.`import`

import ambience.cms.Lenses
import ambience.cms.management.`import`.Util._
import cats.implicits._
import io.circe.Json

final case class NameManager(
  groupName: String,
  pages: Map[String, String],
  templates: Map[String, String]) {

  def getNewPageName(oldName: String): String =
    pages.getOrElse(oldName, oldName)

  def getNewTemplateName(oldName: String): String =
    templates.getOrElse(oldName, oldName)
}

object NameManager {
  def apply(
    structure: ImportStructure,
    currGroupNames: List[String],
    currPageNames: List[String],
    currTemplateNames: List[String]
  ): NameManager = {

    // Maps each item name that already exists to a unique replacement name
    def buildMap(currNames: List[String], items: Vector[Json]): Map[String, String] =
      items
        .flatMap(Lenses.Name.getOption)
        .flatMap { n =>
          if (currNames.contains(n))
            // Candidates are formatted as "name (k)"; if ensureUnique returns None, the name maps
            // to an empty string.
            Some(n -> ensureUnique(currNames, (s, k) => s"$s ($k)")(n).getOrElse(""))
          else
            none
      }
        .toMap

    val gm = buildMap(currGroupNames, Vector(structure.group))
    // A group without a readable name falls back to a fixed placeholder.
    val groupName = Lenses.Name.getOption(structure.group).getOrElse("Group Name Error")
    NameManager(
      gm.getOrElse(groupName, groupName),
      buildMap(currPageNames, structure.pages),
      buildMap(currTemplateNames, structure.templates))
  }
}
