/*
 * Holds a list of ids alongside a list of label strings.
 */
package ambience.batch

final case class SetLabels(ids: List[String], labels: List[String])
