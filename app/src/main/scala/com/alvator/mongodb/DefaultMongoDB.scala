/*
 * Builds one MongoDB client from a decrypted connection string in the system config and serves the
 * main, admin, logs and temp databases through it. The constructor runs in order: it takes a
 * serial number, decrypts and logs the connection info, reads the database names with their
 * fallbacks, and then builds the client. The database handles are lazy, so each opens on first
 * use. isValid and ping probe the server by listing database names, compact sends a command to the
 * main database, and close shuts down the shared client.
 */
package com.alvator.mongodb

import com.alvator.arch.Crypt.encPrefixDecrypt
import com.alvator.arch.SystemConfig
import com.alvator.mongodb.MongoDB.serialId
import com.alvator.mongodb.MongoDB.log
import com.alvator.mongodb.ConnectionStringInfo.extractUsefulConnectionInfo
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.{MongoClient, MongoDatabase}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

object DefaultMongoDB {
  val ConnectionRegEx: Regex = """mongodb:\/\/([^:]+):([^@]+)@(.*)""".r
}

class DefaultMongoDB(val sysConfig: SystemConfig) extends MongoDB {

  val mongoSerial: Long =
    // Each instance takes the next value of the shared counter, which is logged with the database
    // name.
    serialId.incrementAndGet()

  private val connectionString =
    encPrefixDecrypt(sysConfig.config.getString("elixir.mongo.connectionString"))
  logUsefulConnectionInfo(connectionString)

  protected val mongoDatabase: String =
    sysConfig.config.getString("elixir.mongo.database")
  log.info(s"MongoDB $mongoDatabase Serial=$mongoSerial")

  // Empty settings fall back to names derived from the main database
  private val adminSetting =
    sysConfig.config.getString("elixir.mongo.adminDatabase")
  protected val mongoAdminDatabase: String =
    if (adminSetting isEmpty)
      mongoDatabase
    else
      adminSetting

  private val logsSetting =
    sysConfig.config.getString("elixir.mongo.logsDatabase")
  /**
   * With database "app" and an empty setting this gives "app-logs"; temp works the same way.
   */
  protected val mongoLogsDatabase: String =
    if (logsSetting.isEmpty)
      s"$mongoDatabase-logs"
    else
      logsSetting

  private val tempSetting =
    sysConfig.config.getString("elixir.mongo.tempDatabase")
  protected val mongoTempDatabase: String =
    if (tempSetting.isEmpty)
      s"$mongoDatabase-temp"
    else
      tempSetting

  /**
   * Built after connectionString is set; moved above it, buildMongoClient would read null during
   * construction.
   */
  val mongoClient: MongoClient =
    buildMongoClient()

  def logUsefulConnectionInfo(cs: String): Unit = {
    log.info(s"MongoDB connection information: ${extractUsefulConnectionInfo(cs)}")
  }

  protected def buildMongoClient(): MongoClient = {
    log.infoElapsedTime[MongoClient]("Building MongoDB Client") {
      MongoClient(connectionString)
    }
  }

  def isValid: Boolean = {
    import org.mongodb.scala._
    // Blocks for up to 15 seconds; a timeout or a server error is caught by Try and returns false.
    Try(Await.result(mongoClient.listDatabaseNames().toFuture(), FiniteDuration(15, SECONDS))) match {
      case Success(_) =>
        true
      case Failure(ex) =>
        log.error(s"Error connecting to MongoDB $ex")
        false
    }
  }

  /**
   * Nothing is sent until the Task runs; it fails if listing fails.
   */
  def ping: Task[Unit] =
    Observable.fromReactivePublisher(
      mongoClient listDatabaseNames
    ).completedL

  override lazy val database: MongoDatabase = {
    log.info("Opening database: " + mongoDatabase)
    mongoClient.getDatabase(mongoDatabase)
  }

  override lazy val admin: MongoDatabase = {
    log.info("Opening admin database: " + mongoAdminDatabase)
    mongoClient.getDatabase(mongoAdminDatabase)
  }

  override lazy val logs: MongoDatabase = {
    log.info("Opening logs database: " + mongoLogsDatabase)
    mongoClient.getDatabase(mongoLogsDatabase)
  }

  override lazy val temp: MongoDatabase = {
    log.info("Opening temp database: " + mongoTempDatabase)
    mongoClient.getDatabase(mongoTempDatabase)
  }

  /**
   * The command's result document is discarded; the Task only signals completion or failure.
   */
  override def compact(collection: String): Task[Unit] =
    Observable.fromReactivePublisher(
      database runCommand Document("compact" -> collection)
    ).completedL

  def close(): Unit = {
    log.info("Closing MongoDB Client")
    mongoClient close
  }
}
