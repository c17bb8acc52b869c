package ambience.etl.mongodb

import ambience.api.MongoDBConnectionPools
import com.alvator.mongodb.RichMongoDatabase

/** The data engine's MongoDB pools: the ETL's databases (`elixir.data.mongodb`), by id. */
class MongoDBConnectionPoolsAPI extends MongoDBConnectionPools {
  def getDatabase(name: String): Option[RichMongoDatabase] = ConnectionPool.getPool(name).map(new RichMongoDatabase(_))
}
