package com.alvator.data

import scala.concurrent.duration._

import com.typesafe.config.Config
import com.alvator.arch

/**
 * Defines accessors for the configuration values specific to this package.
 *
 *
 * @see [[arch.Elixir.get]]
 *
 */
object DataConfig extends arch.LoggingHelper2 {

  /**
   * Read once, when the object is first used; a missing elixir.data block throws then, failing
   * every accessor.
   */
  private val systemConfig = arch.Elixir.get(classOf[Config])
  private val dataConfig = systemConfig.getConfig("elixir.data")

  /**
   * Configuration block for the MongoDB databases.
   *
   * @constructor creates the configuration block with the given parameters.
   * @param hosts configured hosts for this client
   * @param authdb authentication database
   * @param user authentication user
   * @param password credentials for authentication user
   * @param maxPool maximum client connection pool size
   * @param databases database names available for this instance
   */
  case class MongoDBClient(
    hosts: List[String],
    authdb: String,
    user: String,
    password: String,
    maxPool: Int,
    databases: Map[String, String]
  )

  /**
   * The value is read as whole milliseconds, so "5s" gives 5000 ms; a missing key throws.
   */
  val MongoTimeout = new FiniteDuration(dataConfig.getDuration("mongodb-timeout", MILLISECONDS), MILLISECONDS)
}
