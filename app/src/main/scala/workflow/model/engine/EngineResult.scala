/*
 * Decodes an engine result from JSON into one of two cases that both carry a JSON state: success,
 * with a list of DeferredEvent values, or failure, with a message.
 */
package workflow.model.engine

import io.circe.{Decoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder}

sealed trait EngineResult extends Serializable:
  val state: Json

object EngineResult:
  implicit val decodeS: Decoder[EngineResultSuccess] = ConfiguredDecoder.derived[EngineResultSuccess](using Configuration.default)
  implicit val decodeF: Decoder[EngineResultFailure] = ConfiguredDecoder.derived[EngineResultFailure](using Configuration.default)
  /**
   * With Configuration.default there is no discriminator field, so this decoder expects the fields
   * wrapped under the subtype's name, e.g. {"EngineResultFailure": {"state": {}, "msg": "x"}}.
   */
  implicit val decode: Decoder[EngineResult]         = ConfiguredDecoder.derived[EngineResult](using Configuration.default)

case class EngineResultSuccess(
    state: Json,
    deferedEventList: List[DeferredEvent]
) extends EngineResult

case class EngineResultFailure(
    state: Json,
    msg: java.lang.String
) extends EngineResult
