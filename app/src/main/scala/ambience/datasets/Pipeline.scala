/*
 * Aggregation steps with named parameters, held as circe JSON or as BSON values.
 */
package ambience.datasets

import org.mongodb.scala.bson.BsonValue

final case class Pipeline(
  steps: List[io.circe.Json],
  parameters: Map[String, io.circe.Json]
)

final case class BsonPipeline(
  steps: List[BsonValue],
  parameters: Map[String, BsonValue]
)
