/*
 * Layout host contract: three mode flags, page lists, image and page URL builders, current page.
 */
package ambience.cms

import io.circe.Json

trait BaseLayoutContext {
  def isTemplate: Boolean

  def isRuntime: Boolean

  def isDesignTime: Boolean

  def getGroupPages(): List[Page]

  def getPages(): List[Page]

  def buildImageUrl(json: Json): String

  def buildPageUrl(href: Href): String

  def currentPage: Option[Page]
}
