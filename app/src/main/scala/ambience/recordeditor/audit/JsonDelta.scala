/*
 * Computes a JSON Patch between two circe values with diffson and returns it encoded as JSON.
 */
package ambience.recordeditor.audit

import diffson.circe.{jsonPatchDecoder, jsonPatchEncoder, jsonyCirce}
import diffson.jsonpatch.JsonPatch
import diffson.{diff => jdiff}
import diffson.jsonpatch.simplediff.remembering.JsonDiffDiff
import diffson.lcs.Patience
import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.EncoderOps

object JsonDelta {
  val decoder = Decoder[JsonPatch[Json]]

  val encoder = Encoder[JsonPatch[Json]]

  /**
   * A result of an empty array means the inputs were equal.
   */
  def diff(a: io.circe.Json, b: io.circe.Json): io.circe.Json = jdiff(a, b).asJson
  /**
   * Patience LCS, picked up implicitly by the diff to align array elements.
   */
  implicit val lcs: Patience[Json]                            = new Patience[Json]
}
