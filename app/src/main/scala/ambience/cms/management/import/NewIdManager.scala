/*
 * Gives the imported group, pages, templates and resources new uuid() ids, keyed by their old ids.
 * getNewId looks an old id up in the merged map and returns unknown ids unchanged.
 */
package ambience.cms.management.`import`

import ambience.cms.Lenses._
import ambience.cms.management.`import`.Util._
import io.circe.Json

final case class NewIdManager(
  group: (String, String),
  pages: Map[String, String],
  templates: Map[String, String],
  resources: Map[String, String]) {
  val groupId = group._2
  val pageIds = pages.values.toSet
  val templateIds = templates.values.toSet
  val resourcesIds = resources.values.toSet
  /**
   * In this merge later entries win, so on a duplicate old id the group beats resources, which
   * beat templates, which beat pages.
   */
  val all = pages ++ templates ++ resources + group

  def getNewId(oldId: String): String =
    all.getOrElse(oldId, oldId)
}

object NewIdManager {
  def apply(structure: ImportStructure): NewIdManager = {
    // Maps each item's old id to a freshly generated one
    def buildMap(items: Vector[Json]): Map[String, String] =
      items
        .flatMap(j => _Id.getOption(j).map(_ -> uuid()))
        .toMap

    NewIdManager(
      _Id.getOption(structure.group).map(_ -> uuid()).getOrElse("" -> ""),
      buildMap(structure.pages),
      buildMap(structure.templates),
      buildMap(structure.resources))
  }
}
