/*
 * Named, described test case holding a JSON record; every field defaults to empty.
 */
package ambience.etl

import io.circe.Json

final case class ETLTestInput(
    name: String = ""
  , description: String = ""
  , record: Json = Json.fromFields(List.empty)
)
