/*
 * Pulls parameter-definition steps out of a pipeline, in either circe JSON or BSON form, and
 * merges them into its parameter map while the other steps keep their order. A step is a parameter
 * when it is an object with an "$elx-parameter" key, whose nested "name" string and "value" become
 * one map entry.
 */
package ambience.datasets

import cats.syntax.all._
import io.circe.Json
import org.mongodb.scala.bson.BsonValue

object ParameterExtraction {
  def apply(pipeline: Pipeline): Pipeline = {
    val (params, plain) = pipeline.steps.partition(isParameter)
    // Extracted entries come second in ++, so they override an existing parameter with the same
    // name.
    Pipeline(plain, pipeline.parameters ++ jsonParamMap(params))
  }

  def apply(pipeline: BsonPipeline): BsonPipeline = {
    val (params, plain) = pipeline.steps.partition(isParameter)
    BsonPipeline(plain, pipeline.parameters ++ bsonParamMap(params))
  }

  private def isParameter(json: Json): Boolean =
    json.asObject.exists(_.contains("$elx-parameter"))

  /**
   * A definition with no name, a non-string name or no value is silently dropped, and for repeated
   * names toMap keeps the last.
   */
  private def jsonParamMap(params: List[Json]): Map[String, Json] =
    (for {
      param       <- params
      obj         <- param.asObject
      pair        <- obj("$elx-parameter")
      obj         <- pair.asObject
      name        <- obj("name")
      nameString  <- name.asString
      value       <- obj("value")
    } yield (nameString, value)).toMap

  private def isParameter(bson: BsonValue): Boolean =
    bson.isDocument && bson.asDocument.containsKey("$elx-parameter")

  private def bsonParamMap(params: List[BsonValue]): Map[String, BsonValue] =
    (for {
      param       <- params
      // Option(null) turns a missing key or wrong type into None, which skips the step.
      obj         <- Option(if (param.isDocument) param.asDocument.get("$elx-parameter") else null)
      pair        <- Option(if (obj.isDocument) obj.asDocument else null)
      name        <- Option(pair.get("name"))
      nameString  <- Option(if (name.isString) name.asString.getValue else null)
      value       <- Option(pair.get("value"))
    } yield (nameString, value)).toMap
}
