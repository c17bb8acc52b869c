/*
 * Immutable record holding a site's id, name and URL prefix strings.
 */
package ambience.cms

 final case class Site(id       : String,
                       name     : String,
                       urlPrefix: String)
