/*
 * Guards access to MongoDB databases by name, with every setting read lazily from the MongoDB
 * system config on first use. getDatabase asks isAllowed before fetching from the client.
 * isAllowed blocks the Ambience database and its logs database unless Ambience mode is on.
 */
package ambience
package developer

//======================================================================================================================
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import org.mongodb.scala.{MongoDatabase => MDB}
//======================================================================================================================

object DBAccess extends LoggingHelper2 {
  //--------------------------------------------------------------------------------------------------------------------
  lazy val mongoDB = Elixir.get[MongoDB]

  //--------------------------------------------------------------------------------------------------------------------
  lazy val AmbienceMode = mongoDB.sysConfig.config.getBoolean("ambience.developer.ambience-mode")
  /**
   * The first read logs both the mode and the name once, which also forces AmbienceMode to load.
   */
  lazy val AmbienceName = {
    val dbName = mongoDB.sysConfig.config.getString("elixir.mongo.database")
    log.info(s"Ambience-mode: $AmbienceMode, Ambience name: $dbName")
    dbName
  }
  lazy val AmbienceLogsName = {
    val logs = mongoDB.sysConfig.config.getString("elixir.mongo.logsDatabase")
    // An empty logsDatabase setting falls back to the main name plus "-logs", so "prod" gives
    // "prod-logs".
    if (logs.isEmpty) s"$AmbienceName-logs" else logs
  }

  //--------------------------------------------------------------------------------------------------------------------
  def getDatabase(dbName: String): MDB = {
    if (!isAllowed(dbName)) throw new RuntimeException("Ambience access disallowed")
    mongoDB.mongoClient.getDatabase(dbName)
  }

  //--------------------------------------------------------------------------------------------------------------------
  // Outside Ambience mode, the Ambience database and its logs database are off-limits
  def isAllowed(dbName: String) =
    // Because && binds tighter than ||, Ambience mode lets every name through; otherwise the name
    // must differ from both.
    AmbienceMode || dbName != AmbienceName && dbName != AmbienceLogsName
}
