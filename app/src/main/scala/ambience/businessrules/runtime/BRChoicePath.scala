/*
 * Labelled branch leading to a target rule, carrying an optional effect.
 */
package ambience.businessrules.runtime

case class BRChoicePath(label: String, effect: Option[BREffect], target: BRRule)
