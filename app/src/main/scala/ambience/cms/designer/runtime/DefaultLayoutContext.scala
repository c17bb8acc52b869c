/*
 * Builds image and page URLs for rendering a layout from the page lists and sites it is given. A
 * page link is first looked up in a local page list, then on a named site found through a name
 * index built from the site map. A link that resolves nowhere yields an empty string.
 */
package ambience.cms.designer.runtime

import ambience.cms.IncludesHelper.Includes
import ambience.cms._
import ambience.cms.designer.runtime.item.URLUtil
import ambience.cms.designer.runtime.item.URLUtil.ResourceType
import ambience.cms.management.sites.SitesManager.Site
import com.alvator.arch.LoggingHelper2
import io.circe.Json

final case class DefaultLayoutContext( isTemplate:Boolean,
                                 isDesignTime:Boolean,
                                 pageSystem:PageSystem,
                                 templateSystemOpt:Option[PageSystem],
                                 isTemplateOnly:Boolean,
                                 isRuntime:Boolean,
                                 includes:Includes,
                                 siteMap:Map[SiteId, Site],
                                 groupMap:Map[GroupId, GroupName],
                                 group : String,
                                 groupUrlPrefix : String,
                                 pageInfoList:List[Page],
                                 groupPageInfoList:List[Page])
  extends LayoutContext with LoggingHelper2 {

  /**
   * If two sites share a name, the later map entry wins.
   */
  val siteMapByName:Map[String,Site] = siteMap.map(s => s._2.name -> s._2)

  def buildImageUrl(json:Json):String = {
    URLUtil.fixResourceUrl(this,ResourceType.Image)(json)
  }
  def buildPageUrl(href:Href):String = {
    if (href.`type` == Href.External)
      href.value
    else {
      (if (isDesignTime && isRuntime)pageInfoList else groupPageInfoList).find(p => p.name == href.value) match {
        case Some(p) => URLUtil.fixUrl(this,p)
        case None =>
          // not found locally: look the page up on the named site, if any
          href.siteName.flatMap(siteName => getSite(siteName).flatMap(site =>
            pageInfoList.find(p => p.name == href.value) map (p => buildSiteURL(site,p)))).getOrElse("")
      }
    }
  }
  /**
   * Logs a warning for an unknown name, then returns None.
   */
  def getSite(siteName:String):Option[Site] = siteMapByName.get(siteName) match {
    case Some(site) => Some(site)
    case None =>
      log.warn(s"No site found with name=$siteName")
      None
  }
  /**
   * For urlPrefix "/shop" and urlPageName "home" this gives "cms/shop/home.html".
   */
  def buildSiteURL(site:Site,page:Page):String = s"cms${site.urlPrefix}/${page.urlPageName}.html"

  /**
   * None when no page in pageInfoList has the page system's id.
   */
  def currentPage:Option[Page] = getPages() find (p => p.id == pageSystem.id)

  def getPages():List[Page] = pageInfoList

  def getGroupPages():List[Page] = groupPageInfoList
}
