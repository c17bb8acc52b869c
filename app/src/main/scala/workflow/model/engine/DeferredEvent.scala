/*
 * Pairs an event name with free-form JSON timing data, and derives circe codecs for it.
 */
package workflow.model.engine

import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import workflow.model.EventName

final case class DeferredEvent(name: EventName, timeInfo: Json)

object DeferredEvent:
  /**
   * Configuration.default keeps member names as written, so the JSON keys are exactly name and
   * timeInfo.
   */
  implicit val decode: Decoder[DeferredEvent] = ConfiguredDecoder.derived[DeferredEvent](using Configuration.default)
  implicit val encode: Encoder[DeferredEvent] = ConfiguredEncoder.derived[DeferredEvent](using Configuration.default)
