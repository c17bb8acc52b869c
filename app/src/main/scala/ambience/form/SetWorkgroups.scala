/*
 * Immutable record carrying two string lists: ids and workgroups, with no enforced link between
 * their lengths.
 */
package ambience.form

final case class SetWorkgroups(ids: List[String], workgroups: List[String])
