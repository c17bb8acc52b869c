/*
 * Holds a list of ids alongside a list of workgroup strings.
 */
package ambience.batch

final case class SetWorkgroups(ids: List[String], workgroups: List[String])
