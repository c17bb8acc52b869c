/*
 * Effect that refers to a chain only by its name.
 */
package ambience.businessrules.runtime

final case class BREffect(chainName: String)
