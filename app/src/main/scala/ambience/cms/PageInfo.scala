/*
 * Page metadata, plus a check that an edit needs a new version only when description, urlPageName
 * or template differ.
 */
package ambience
package cms

final case class PageInfo(
  _id:         Option[String] = None,
  name:        String,
  description: String,
  group:       String,
  urlPageName: String,
  template:    String)

object PageInfo {
  def newVersionRequired(oldPage: PageInfo, newPage: PageInfo): Boolean =
    oldPage.copy(_id = None, name = "", group = "") != newPage.copy(_id = None, name = "", group = "")
}
