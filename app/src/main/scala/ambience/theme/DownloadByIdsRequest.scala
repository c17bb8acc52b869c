/*
 * Pairs a theme id with a set of ids, so duplicate ids collapse into one.
 */
package ambience.theme

final case class DownloadByIdsRequest(themeId: String, ids: Set[String])
