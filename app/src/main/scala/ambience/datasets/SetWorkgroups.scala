/*
 * Pairs a list of string ids with a list of workgroup strings.
 */
package ambience.datasets

final case class SetWorkgroups(ids: List[String], workgroups: List[String])
