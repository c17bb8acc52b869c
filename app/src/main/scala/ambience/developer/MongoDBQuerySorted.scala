/*
 * Paged collection query request that also carries a sort column and direction.
 */
package ambience
package developer

final case class MongoDBQuerySorted(
  database: String,
  collection: String,
  query: String,
  skip: Int,
  limit: Option[Int],
  ascending: Boolean,
  columnName: String
)
