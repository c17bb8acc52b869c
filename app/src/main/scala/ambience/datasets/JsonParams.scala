/*
 * Carries JSON parameters that the companion's constructors normalize to an object.
 */
package ambience.datasets

import io.circe._

trait JsonParams {
  def json: Json
}
object JsonParams {
  /**
   * Being private, it can only be built through apply and Empty.
   */
  final private case class SafeJsonParams(json: Json) extends JsonParams

  def apply(json: Json): JsonParams = SafeJsonParams(JsonHelper.ensureObject(json))
  def Empty: JsonParams = SafeJsonParams(Json.obj())
}
