package ambience.businessrules.model

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
  * A business rule is a node in the business rules tree. It may apply an effect on entry and branches to
  * either the yesPath or the noPath, depending on whether or not the result of logic is true or not.
  */
final case class BRule(
  id         : BRuleId,
  label      : String,
  description: Description = Description(""),
  onEntry    : Option[Effect] = None,
  logic      : Option[Logic] = None,
  yesPath    : ChoicePath = ChoicePath(),
  noPath     : ChoicePath = ChoicePath(),
  geometry   : RuleGeometry = RuleGeometry(),
) {
  /**
   * Only the branch paths are pruned. This rule's own id is not checked.
   */
  def without(id: BRuleId): BRule =
    copy(
      yesPath = yesPath.without(id),
      noPath = noPath.without(id),
    )
  def without(ids: Set[BRuleId]): BRule =
    copy(
      yesPath = yesPath.without(ids),
      noPath = noPath.without(ids),
    )
}
object BRule {
  /**
   * Configuration.default keeps the declared field names. Decoding does not fill in the
   * constructor defaults, so non-Option fields must be present in the JSON.
   */
  implicit val encoder: Encoder[BRule] = ConfiguredEncoder.derived(using Configuration.default)
  implicit val decoder: Decoder[BRule] = ConfiguredDecoder.derived(using Configuration.default)
}
