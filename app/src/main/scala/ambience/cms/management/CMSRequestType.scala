/*
 * Classifies a CMS request as general, unknown, or one of three page kinds, each carrying the page
 * name it targets.
 */
package ambience
package cms
package management

import com.alvator.arch.LoggingHelper2

sealed trait CMSRequestType

object CMSRequestType extends LoggingHelper2 {
  case object General extends CMSRequestType

  case class Page(name: PageName) extends CMSPageRequest
  case class PageCSS(name: PageName) extends CMSPageRequest
  case class PageJS(name: PageName) extends CMSPageRequest

  case object Unknown extends CMSRequestType
}

/**
 * Being sealed lets pattern matches over page requests be checked for exhaustiveness across Page,
 * PageCSS and PageJS.
 */
sealed trait CMSPageRequest extends CMSRequestType {
  def name: PageName
}
