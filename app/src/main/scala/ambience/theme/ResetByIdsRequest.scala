/*
 * Carries theme ids to reset; the Set drops duplicate ids.
 */
package ambience.theme

final case class ResetByIdsRequest(
  ids: Set[String]
)
