/*
 * Rewrites the imported JSON before it is saved, using the shared id and name managers and the
 * old-to-new resource map. Each document passes through a list of field rewrites applied left to
 * right. Pages and templates also get their items rewritten and a fresh random uniqueKey, while
 * resource documents pass through unchanged because they were saved earlier.
 */
package ambience
package cms
package management

import `import`.{ ImageUpdater, ImportStructure, NameManager, NewIdManager, RootUpdater }
import `import`.Util.uuid
import designer.runtime.item.{ Column, Image, Root, StepImageMenuPanel, TextImage, TogglePanel }
import management.resources.ResourcesManager.StoreCategoryName
import io.circe.Json

/**
 * Gives the imported documents their new ids and names: pages join the new group and use the
 * renamed templates, the group starts at the renamed page, and items point at the renamed
 * resources.
 */
trait StructureUpdater {

  def updateStructure(structure: ImportStructure, ids: NewIdManager, names: NameManager,
                      scnMap: Map[StoreCategoryName, StoreCategoryName]): ImportStructure = {
    // A single items rewrite is shared by pages and templates, sending each item through
    // updateItem with the resource map.
    val items = Lenses.Items.modify(_.map(updateItem(scnMap)))
    // mapObject leaves non-object JSON untouched, and add overwrites any uniqueKey the zip
    // carried.
    val newDoc = (j: Json) => j.mapObject(_.add("uniqueKey", Json.fromString(uuid())))
    ImportStructure(
      group = List(
        Lenses._Id.replace(ids.groupId),
        Lenses.Name.replace(names.groupName),
        Lenses.StartPage.modify(names.getNewPageName)).foldLeft(structure.group)((j, f) => f(j)),
      pages = structure.pages.map(p => List(
        Lenses._Id.modify(ids.getNewId),
        Lenses.Name.modify(names.getNewPageName),
        Lenses.Group.replace(ids.groupId),
        Lenses.Template.modify(names.getNewTemplateName),
        items, newDoc).foldLeft(p)((j, f) => f(j))),
      templates = structure.templates.map(t => List(
        Lenses._Id.modify(ids.getNewId),
        Lenses.Name.modify(names.getNewTemplateName),
        items, newDoc).foldLeft(t)((j, f) => f(j))),
      resources = structure.resources)
  }

  /**
   * Only item types that can hold resource references are rewritten, each by its own updater using
   * scnMap. Any other type, or an item with no type, is returned unchanged.
   */
  def updateItem(scnMap: Map[StoreCategoryName, StoreCategoryName])(item: Json): Json =
    Lenses.ItemType.getOption(item) match {
      case Some(Root.itemType)               => RootUpdater.updateRoot(item, scnMap)
      case Some(Image.itemType)              => ImageUpdater.updateImage(item, scnMap)
      case Some(TextImage.itemType)          => ImageUpdater.updateTextImage(item, scnMap)
      case Some(Column.itemType)             => ImageUpdater.updateColumnHeadingImage(item, scnMap)
      case Some(StepImageMenuPanel.itemType) => ImageUpdater.updateStepImageMenuPanelImage(item, scnMap)
      case Some(TogglePanel.itemType)        => ImageUpdater.updateTogglePanelImage(item, scnMap)
      case _                                 => item
    }
}
