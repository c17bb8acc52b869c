/*
 * Holds a labelled rule with optional yes and no choice paths.
 */
package ambience.businessrules.runtime

final case class BRRule(label: String, yesPath: Option[BRChoicePath] = None, noPath: Option[BRChoicePath] = None)
