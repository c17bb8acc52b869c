/*
 * Holds one collection query string, paged by a skip count and optional limit.
 */
package ambience
package developer

final case class MongoDBQuery(
  database: String,
  collection: String,
  query: String,
  skip: Int,
  limit: Option[Int]
)
