/*
 * Immutable description of MongoDB databases, each listing its collections by name.
 */
package ambience
package developer

final case class MongoDBConfig(
  databases: List[MongoDBConfig.Database]
)

object MongoDBConfig {

  final case class Database(
    name: String,
    collections: List[MongoDBConfig.Collection]
  )

  final case class Collection(
    name: String
  )

}
