/*
 * A sealed Action type that is either an ETL chain name or a script, with circe JSON codecs
 * derived for both cases and for the trait.
 */
package workflow.model

import io.circe.generic.semiauto._
import io.circe.{Decoder, Encoder}

object Action {
  implicit val decodeS: Decoder[ScriptAction] = deriveDecoder
  implicit val encodeS: Encoder[ScriptAction] = deriveEncoder
  implicit val decodeE: Decoder[ETLChainAction] = deriveDecoder
  implicit val encodeE: Encoder[ETLChainAction] = deriveEncoder
  /**
   * Encodes each case as an object keyed by its class name, e.g.
   * {"ScriptAction":{"script":"..."}}.
   */
  implicit val decode: Decoder[Action] = deriveDecoder
  implicit val encode: Encoder[Action] = deriveEncoder
}

sealed trait Action

// Declaration order sets the sum ordinals: ETLChainAction is 0, ScriptAction is 1.
case class ETLChainAction(chainName: String) extends Action

case class ScriptAction(script: String) extends Action
