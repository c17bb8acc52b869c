/*
 * Models a named, versioned set of business rules with circe JSON codecs, and every edit returns a
 * new copy. Adding a rule makes it the start rule when it is the only one. Removing a rule passes
 * its id to each remaining rule's without and clears a start id left pointing at nothing.
 */
package ambience.businessrules.model

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

object BusinessRules {

  val Version: Int = 1

  implicit val encoder: Encoder[BusinessRules] = ConfiguredEncoder.derived
  implicit val decoder: Decoder[BusinessRules] = ConfiguredDecoder.derived

}

final case class Access(
  roles: List[String] = Nil
)

object Access {
  implicit val encoder: Encoder[Access] = ConfiguredEncoder.derived
  implicit val decoder: Decoder[Access] = ConfiguredDecoder.derived

}

final case class BusinessRules(
  _id: String = "",
  name: String = "",
  owner: String = "",
  access: Access = Access(),
  enabled: Boolean = true,
  version: Int = BusinessRules.Version,
  description: String = "",
  chainsetName: String = "",
  startRuleId: BRuleId = BRuleId(""),
  rules: List[BRule] = List()
) {
  /**
   * Built once per instance, and with duplicate ids the last rule wins.
   */
  lazy val ruleMap = rules.map { r =>
    (r.id, r)
  }.toMap

  def ruleCount = rules.size

  def rule(id: BRuleId): Option[BRule] =
    ruleMap.get(id)

  def replaceRule(from: BRule, to: BRule): BusinessRules =
    // Swaps every element equal to from, not just the first.
    copy(rules = rules.map(x => if (x==from) to else x))

  def updateRule(id: BRuleId)(fn: BRule => BRule): BusinessRules =
    // An unknown id returns this unchanged.
    rules.find(_.id == id).map { x =>
      replaceRule(x, fn(x))
    }.getOrElse(this)

  def addRule(rule: BRule) =
    // Appends at the end, so adding to an empty set makes that rule the start.
    copy(rules = rules ::: List(rule)).withStartIfNeeded

  def removeRule(rule: BRule) =
    copy(
      rules = rules
        .filterNot(_ == rule)
        .map( _.without(rule.id) )
    ).withoutStartIfNeeded

  // a single remaining rule becomes the start rule
  def withStartIfNeeded: BusinessRules = {
    rules match {
      case head :: Nil =>
        copy(startRuleId = head.id)
      case x =>
        this
    }
  }

  // clears the start rule id once no rule carries it anymore
  def withoutStartIfNeeded: BusinessRules = {
    if (rules.exists(_.id == startRuleId)) {
      this
    } else {
      copy(startRuleId = BRuleId(""))
    }
  }

}
