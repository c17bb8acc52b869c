/*
 * Builds a JSON object that maps each page name to the distinct i18n property keys of the page and
 * its template. Templates are indexed by name first. Each page then adds its template's keys,
 * found by template name, after its own. Pages lacking a URL name or a template name are dropped,
 * and so are pages whose combined list is empty.
 */
package ambience.cms.management.snapshots

import ambience.cms.PageName
import ambience.cms.Lenses.*
import io.circe.Json

object I18NPropertyHelper:

  private final case class PageInfo(pageName: PageName, templateName: String, propertyList: List[String])

  private final case class TemplateInfo(name: String, propertyList: List[String])

  def buildI18NPropertyListJson(pages: List[Json], templates: List[Json]): Json =
    val templateInfoMap =
      // Templates sharing a name collapse into one entry, and the last one in the list wins.
      templates.flatMap(buildTemplateInfo).map(t => t.name -> t).toMap
    val pageInfoInfoList = pages.flatMap(buildPageInfo)

    val fs = pageInfoInfoList.flatMap { p =>
      // The page's own keys come first and distinct keeps the first occurrence, so page ["a","b"]
      // with template ["b","c"] gives ["a","b","c"].
      val list = (p.propertyList
        ++ templateInfoMap
          .get(p.templateName)
          .map(_.propertyList)
          .getOrElse(Nil)).distinct.map(Json.fromString)
      if (list == Nil)
        None
      else
        Some(p.pageName.value -> Json.fromValues(list))
    }
    Json.obj(fs: _*)

  private def buildPageInfo(page: Json) =
    for
      url      <- UrlPageName.getOption(page)
      template <- Template.getOption(page)
    yield PageInfo(PageName(url.stripSuffix(".html")), template, extractList(page))

  private def buildTemplateInfo(template: Json) =
    Name
      .getOption(template)
      .map(name => TemplateInfo(name, extractList(template)))

  // Reads the newline-separated i18n property list from the root item
  def extractList(json: Json): List[String] =
    Items
      .getOption(json)
      .flatMap { items =>
        items
          .find(j => ItemType.getOption(j).contains("root"))
          .flatMap { root =>
            I18nList.getOption(root).map(s => s.split('\n').map(_.trim).toList)
          }
      }
      .getOrElse(Nil)
