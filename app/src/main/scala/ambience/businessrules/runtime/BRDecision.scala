/*
 * One decision recorded as a string path, operation and value.
 */
package ambience.businessrules.runtime

final case class BRDecision(path: String, operation: String, value: String)
