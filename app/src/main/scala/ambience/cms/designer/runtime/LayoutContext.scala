package ambience.cms.designer.runtime

import ambience.cms.IncludesHelper.Includes
import ambience.cms._
import ambience.cms.management.sites.SitesManager.Site

/**
  * @todo:template  helpers such as buildImageUrl, buildPageUrl may need descriminator based on type of request.
  */
trait LayoutContext extends BaseLayoutContext {
  def isTemplateOnly:Boolean

  def pageSystem:PageSystem
  def templateSystemOpt:Option[PageSystem]

  def includes:Includes
  def siteMap:Map[SiteId,Site]
  def groupMap:Map[GroupId,GroupName]

  /**
   * May be None, so callers must handle a context whose page is not among the known pages.
   */
  def currentPage:Option[Page]

  def group : String
  def groupUrlPrefix : String
  def groupPageInfoList:List[Page]
}
