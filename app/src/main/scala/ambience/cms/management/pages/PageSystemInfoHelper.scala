/*
 * Loads page and template JSON into PageSystem objects and merges each page with the template it
 * names. getMergedPageInfoList keeps the highest content version per name, loads every page, finds
 * its template, and writes the augmented items back into the page JSON. It then reloads that
 * merged JSON and matches it to the original entries by id. One page that fails to load makes the
 * result a Left; a template that fails to load counts as absent.
 */
package ambience.cms.management.pages

import ambience.cms.*
import ambience.cms.designer.runtime.PageSystem
import com.alvator.arch.LoggingHelper2
import io.circe.Json

final case class PageSystemInfo(page: PageSystem, json: Json)

final case class MergedPageSystemInfo(
    pageSystem: PageSystem,
    templateOpt: Option[PageSystem],
    pageInfo: Page,
    pageJson: Json,
    templateJsonOpt: Option[Json]
)

object PageSystemInfoHelper extends LoggingHelper2:

  def getMergedPageInfoList(
      pages: List[Json],
      templates: List[Json]
  ): Either[String, List[MergedPageSystemInfo]] =
    // Pages are reduced to one per name before loading, so older versions of a page are never
    // loaded.
    buildPageSystemList(getLatestItems(pages).values.toList)
      .map(ps =>

        val tMap = getLatestItems(templates)

        ps.map(info => {
          // With no template name the key is "", which only matches templates that also lack a
          // name.
          val tName = Lenses.Template.getOption(info.json).getOrElse("")
          val tOpt  = getPageSystemInfo(tName, tMap)
          MergedPageSystemInfo(
            info.page,
            tOpt.map(_.page),
            toPage(info.json),
            info.json,
            tMap.get(tName)
          )
        })
      ) match
      case Left(msg) => Left(msg)
      case Right(infoList) =>
        val mergedPages = infoList.map(i => mergePageAndTemplate(i.pageJson, i.pageSystem, i.templateOpt))
        buildPageSystemList(mergedPages) match
          case Left(msg) =>
            log.warn("Problem merging template and page")
            Left(msg)
          case Right(mergedInfo) =>
            Right(
              for
                info   <- infoList
                merged <- mergedInfo.find(_.page.id == info.pageSystem.id)
              yield info.copy(pageSystem = merged.page)
            )

  def getPageSystemInfo(name: String, templates: Map[String, Json]): Option[PageSystemInfo] =
    for
      j  <- templates.get(name)
      ps <- loadPageSystem(Lenses._Id.getOption(j).getOrElse(""), j).toOption
    yield PageSystemInfo(ps, j)

  def toPage(json: Json): Page =
    (for
      id          <- Lenses._Id.getOption(json)
      name        <- Lenses.Name.getOption(json)
      urlMapping  <- Lenses.UrlMapping.getOption(json)
      urlPageName <- Lenses.UrlPageName.getOption(json)
    yield Page(id, name, 0, "", urlMapping, urlPageName, "")).getOrElse(Page())

  private def buildPageSystemList(list: List[Json]): Either[String, List[PageSystemInfo]] =
    // Stops at the first load failure and keeps input order.
    def build(list: List[Json], pageList: List[PageSystemInfo]): Either[String, List[PageSystemInfo]] =
      list match
        case pageJson :: l =>
          val id = Lenses._Id.getOption(pageJson).getOrElse("")
          loadPageSystem(id, pageJson) match
            case Left(msg) => Left(msg)
            case Right(ps) => build(l, pageList ++ List(PageSystemInfo(ps, pageJson)))
        case Nil => Right(pageList)
    build(list, Nil)

  private def mergePageAndTemplate(pageJson: Json, page: PageSystem, templateOpt: Option[PageSystem]): Json =
    val mergedSystem = PageSystemAugmenter.augment(page, templateOpt)
    // Only items and nextIndex are replaced; the page's other fields stay as they were.
    val updatedItems = mergedSystem.items.map(_.json).toVector
    Lenses.NextIndex.replace(mergedSystem.nextIndex)(
      Lenses.Items.replace(updatedItems)(pageJson)
    )

  private def loadPageSystem(id: String, json: Json): Either[String, PageSystem] =
    PageSystem.load(id, json) match
      case Left(msg) =>
        log.warn(s"Can't load page PageSystem id=$id $msg from $json")
        Left(s"Can't load page id=$id PageSystem $msg")
      case Right(pSys) =>
        Right(pSys)

  def getLatestItems(items: List[Json]): Map[String, Json] =
    items
      .groupBy(j => Lenses.Name.getOption(j).getOrElse(""))
      .flatMap((g, l) =>
        l.maxByOption(j =>
          Lenses.ContentVersion.getOption(j).getOrElse(-1)
        ).map(j => g -> j)
      )
