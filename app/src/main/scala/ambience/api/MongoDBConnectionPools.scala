package ambience.api

import com.alvator.mongodb.RichMongoDatabase

/**
 * The named MongoDB connection pools of the server, as the data engine reaches them (through
 * Elixir).
 */
trait MongoDBConnectionPools {

  /**
   * The database of the named pool, or None where no such pool is working.
   */
  def getDatabase(name: String): Option[RichMongoDatabase]
}
