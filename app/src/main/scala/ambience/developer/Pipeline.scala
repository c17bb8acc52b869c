/*
 * Step lists with named parameters, in circe JSON or BSON form.
 */
package ambience.developer

import io.circe.Json
import org.bson.BsonValue

final case class Pipeline(steps: List[Json], parameters: Map[String, Json])
final case class BsonPipeline(steps: List[BsonValue], parameters: Map[String, BsonValue])
