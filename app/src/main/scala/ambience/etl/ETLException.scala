/*
 * Unchecked exception types for ETL failures; the JSON parsing variant also takes the Json
 * involved.
 */
package ambience.etl

import io.circe.Json

class ETLException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

class ETLJsonParsingException(message: String, json : Json, cause: Throwable) extends ETLException(message, cause)
