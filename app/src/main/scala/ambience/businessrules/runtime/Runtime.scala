/*
 * Pairs a chainset name with its ordered vector of rules.
 */
package ambience.businessrules.runtime

final case class Runtime(chainsetName: String, rules: Vector[BRRule])
