/*
 * Splits pipeline steps into JSON or BSON objects carrying an "$elx-parameter" key and ordinary
 * steps. Ordinary steps stay as steps, while parameter steps become name-to-value entries merged
 * into the pipeline's parameters. The circe and BSON versions mirror each other.
 */
package ambience.developer

import io.circe.Json
import org.mongodb.scala.bson._

object ParameterExtraction {
  /**
   * Extracted entries sit on the right of ++, so they replace existing parameters with the same
   * name.
   */
  def apply(pipeline: Pipeline): Pipeline = {
    val (params, plain) = pipeline.steps partition isParameter

    Pipeline(plain, pipeline.parameters ++ jsonParamMap(params))
  }

  def apply(pipeline: BsonPipeline): BsonPipeline = {
    val (params, plain) = pipeline.steps partition isParameter

    BsonPipeline(plain, pipeline.parameters ++ bsonParamMap(params))
  }
  
  private def isParameter(json: Json): Boolean = {
    json.asObject exists (_.contains("$elx-parameter"))
  }

  /**
   * A step whose "$elx-parameter" isn't an object, or lacks a string "name" or a "value", yields
   * None and is dropped. Duplicate names keep the later step. Example:
   * {"$elx-parameter":{"name":"n","value":5}} gives "n" -> 5.
   */
  private def jsonParamMap(params: List[Json]): Map[String, Json] = {
    val optPairs =
      for {
        param <- params
        pair <- param.asObject flatMap (_("$elx-parameter"))
      }
      yield
        for {
          obj <- pair.asObject
          name <- obj("name") flatMap (_.asString)
          value <- obj("value")
        }
        yield name -> value

    (optPairs.flatten).toMap
  }

  private def isParameter(bson: BsonValue): Boolean = {
    bson.isDocument && bson.asDocument.containsKey("$elx-parameter")
  }

  private def bsonParamMap(params: List[BsonValue]): Map[String, BsonValue] = {
    val optPairs =
      for {
        param <- params
        // Option wraps the Java get, which returns null for an absent key.
        pair <- if (param.isDocument) Option(param.asDocument.get("$elx-parameter")) else None
      }
      yield
        for {
          obj <- (if (pair.isDocument) Some(pair.asDocument) else None)
          // Only a BsonString name counts; other types yield None.
          name <- Option(obj.get("name")) flatMap (name => if (name.isString) Some(name.asString.getValue) else None)
          value <- Option(obj.get("value"))
        }
        yield name -> value

    (optPairs.flatten).toMap
  }
}
