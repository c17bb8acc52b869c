/*
 * Computes JSON Patch differences between two circe documents with diffson and returns the patch
 * encoded as circe Json.
 */
package ambience.workflow.engine

import diffson.jsonpatch._
import diffson.jsonpatch.simplediff.remembering._
import diffson.lcs.Patience
import io.circe.{Decoder, Encoder, Json}

object JsonDelta {
  
  import diffson.circe._
  import io.circe.syntax._

  val decoder: Decoder[JsonPatch[Json]] = Decoder[JsonPatch[Json]]
  val encoder: Encoder[JsonPatch[Json]] = Encoder[JsonPatch[Json]]

  /**
   * This is the Patience LCS that diffson picks up implicitly when comparing arrays.
   */
  implicit val lcs: Patience[Json] = new Patience[Json]
  
  /**
   * Returns the patch document that turns a into b.
   */
  def diff(a: Json, b: Json):Json = {
    val patch = diffson.diff(a,b)
    patch.asJson
  }
}
