/*
 * Immutable form data: a Rule, enabled and empty by default, holds RulePart and RuleAction entries
 * that point at items by index.
 */
package ambience.form

final case class Rule(
    name: String = "",
    description: String = "",
    enabled: Boolean = true,
    inverse: Boolean = false,
    parts: List[RulePart] = Nil,
    actions: List[RuleAction] = Nil)

final case class RulePart(itemIdx: Int, operation: String, value: String)

final case class RuleAction(itemIdx: Int, action: String)
