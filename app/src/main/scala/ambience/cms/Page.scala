/*
 * Holds a page record as an immutable case class, where every field defaults to an empty string,
 * zero or Nil.
 */
package ambience.cms

/**
 * Callers pass only the fields they set by name, or copy to change some.
 */
final case class Page(
                 id: String = "",
                 name: String = "",
                 version: Int = 0,
                 group: String = "",
                 urlMapping: String = "",
                 urlPageName: String = "",
                 template: String = "",
                 privilege: String = "",
                 csp: String = "",
                 i18nList: List[String] = Nil,
               )
