/*
 * Bundles a MixerModel with start and numToPull, which default to 0 and 10 when omitted.
 */
package ambience.datablend.model

case class MixStatusCheckRequest
(
  model: MixerModel,
  start: Int = 0,
  numToPull: Int = 10
)
