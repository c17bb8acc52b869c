/*
 * Bundles a page's name and path with template, runtime and visibility options.
 */
package ambience.cms

object CMSParams {
  final case class Page(name: String, path: String)
}

final case class CMSParams(
    page: CMSParams.Page,
    isRuntime: Boolean,
    htmlTemplatePath: String,
    asPublic: Option[Boolean]
)
