/*
 * Merges a page into a template page: page items are renumbered past the template's indices, the
 * children of the page's root move under the template's content placeholder, and the page's root
 * resources are merged into the template's root. augment drives this, updateRootResources finds
 * the template root, and mergeRootResources builds its new json.
 */
package ambience.cms

import ambience.cms.designer.runtime._
import com.alvator.coredata.JsonProcessor
import io.circe.Json

import ambience.cms.Lenses._

object PageSystemAugmenter {

  def augment(page: PageSystem, templateOpt: Option[PageSystem]): PageSystem = {
    templateOpt match {
      case Some(template) => {
        // Bumping by the template's nextIndex keeps page item indices from colliding with template
        // ones.
        val bump = (template.nextIndex)
        template.items.find(_.itemType == item.TemplateContent.itemType) match {
          case Some(parent) => {
            val pageItems = page.items.map(_.bumpIndex(bump))
            pageItems.find(_.itemType == item.Root.itemType) match {
              case Some(pRoot) => {
                // The page root itself is dropped, and only its direct children are reparented;
                // deeper items keep their parents.
                val (children, remainder) = pageItems.filterNot(_.itemType == item.Root.itemType).partition(_.parent == pRoot.index)
                val newItems = template.items ++ children.map(_.setParent(parent.index)) ++ remainder
                // The new nextIndex is page.nextIndex + bump, so a page at 5 in a template at 10
                // gives 15.
                PageSystem(page.id, page.nextIndex + bump, updateRootResources(newItems, pRoot))
              }
              case _ => page
            }
          }
          case _ => page
        }
      }
      case _ => page
    }
  }

  def updateRootResources(items: List[PageItem], pageRoot: PageItem) : List[PageItem] = {
    items.find(_.itemType == item.Root.itemType) match {
      case Some(templateRoot) => {
        val mergedRootJson = mergeRootResources(pageRoot.json, templateRoot.json)
        // Replaces the first Root item; if the merged json does not parse into a PageItem, the
        // items come back unchanged.
        PageItem.fromJson(mergedRootJson).map(pi => items.updated(items.indexWhere(_.itemType == item.Root.itemType), pi)).getOrElse(items)
      }
      case None => items
    }
  }

  def mergeRootResources(page: Json, template: Json) = {
    // Template CSS and JS come first, then the page's; the title is the page's, or empty.
    val css =  getCSSList(template) ++ getCSSList(page)
    val js =  getJSList(template) ++ getJSList(page)
    val title = Title.getOption(page).getOrElse("")
    def setOnload(json: Json) = {
      val v = OnLoadScript.getOption(template).getOrElse("")
      if (v.trim.isEmpty) json else OnLoadScript.replace(v)(json)
    }
    // The page's onload and style go into the second slots, added as fields before the lens sets
    // them; blank values leave the json untouched.
    def setOnload2(json: Json) = {
      val v = OnLoadScript.getOption(page).getOrElse("")
      if (v.trim.isEmpty) json
      else OnLoadScript2.replace(v)(JsonProcessor.run(JsonProcessor.Add(None, "onloadScript2" ,Json.fromString(v)))(json))
    }
    def setStyle(json: Json) = {
      val v = Style.getOption(template).getOrElse("")
      if (v.trim.isEmpty) json else Style.replace(v)(json)
    }
    def setStyle2(json: Json) = {
      val v = Style.getOption(page).getOrElse("")
      if (v.trim.isEmpty) json else Style2.replace(v)(JsonProcessor.run(JsonProcessor.Add(None, "style2" ,Json.fromString(v)))(json))
    }
    // Applied in order to the template's root json
    val fns: List[Json => Json] = List(
      Title.replace(title),
      CSS.arr.replace(css.toVector),
      JS.arr.replace(js.toVector),
      setOnload,
      setOnload2,
      setStyle,
      setStyle2
    )
    fns.foldLeft(template)((s,fn) => fn(s))
  }

}
