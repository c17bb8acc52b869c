package ambience.etl.endpoint

import ambience.etl.{ChainSetManager, ChainSetName}
import ambience.etl.ChainSetManager.EndpointMode
import ambience.module.UserDB.User
import com.alvator.gravity.GravityRequest
import io.circe.{Json, JsonObject}

/** Data passed to a listener to identify the chain set that will handle the
  * request. The data includes:
  *
  * - The HTTP request that started this sequence
  *
  * - The user that was found in the session object
  *
  * - The chain set name
  *
  * - The name of the chain within this chain-set that will be invoked
  *
  * - The mode of the end-point
  *
  * - Initial JSON data to be passed to the first invoked chain
  */
final case class EndpointRequest(
    request:      GravityRequest
  , user:         User
  , chainSetName: ChainSetName
  , chainName:    String
  , mode:         EndpointMode
  , initJson:     Json = Json.obj()
) {
  /**
   * circe's mapObject applies fn only when initJson is a JSON object; any other value is kept
   * unchanged, so the returned copy differs only in its object fields.
   */
  def mapInit(fn: JsonObject => JsonObject): EndpointRequest = {
    val json = initJson.mapObject(fn)
    copy(initJson = json)
  }
}
