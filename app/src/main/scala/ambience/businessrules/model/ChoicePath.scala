/*
 * Holds an optional effect, an optional target rule id and a geometry, with circe codecs derived
 * from these fields. Both without overloads clear only the target, and only when it names a
 * removed rule; otherwise they return this same instance.
 */
package ambience.businessrules.model

import io.circe.Decoder
import io.circe.Encoder

final case class ChoicePath(
    effect: Option[Effect] = None,
    target: Option[BRuleId] = None,
    geometry: ChoicePathGeometry = ChoicePathGeometry()
) {
  def without(id: BRuleId): ChoicePath = if (target.contains(id)) copy(target = None) else this

  def without(ids: Set[BRuleId]): ChoicePath = if (target.exists(ids.contains)) copy(target = None) else this

  /**
   * The printed form omits geometry.
   */
  override def toString: String = {
    val chainName = effect.map(e => s"chainName=${e.chainName}").getOrElse("")
    val targetId  = target.map(t => s"target=${t.value}").getOrElse("")
    s"ChoicePath(${List(chainName, targetId).mkString(", ")})"
  }
}

object ChoicePath {
  implicit val encoder: Encoder[ChoicePath] = Encoder.AsObject.derived[ChoicePath]
  implicit val decoder: Decoder[ChoicePath] = Decoder.derived[ChoicePath]
}
