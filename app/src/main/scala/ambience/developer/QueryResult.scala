/*
 * Carries JSON records with a skip offset, an optional limit and an optional error message.
 */
package ambience.developer

import io.circe.Json

final case class QueryResult(
    skip: Int,
    limit: Option[Int],
    errorMessage: Option[String],
    records: List[Json]
)
