/*
 * Declares the database connection interface (client, named databases, ping, compact, close) and a
 * shared serial counter used for Mongo connections.
 */
package com.alvator.mongodb

import java.util.concurrent.atomic.AtomicLong

import com.alvator.arch.{LoggingHelper2, SystemConfig}
import monix.eval.Task
import org.mongodb.scala.{MongoClient, MongoDatabase}

trait MongoDB {
  def sysConfig: SystemConfig
  def mongoSerial: Long
  def mongoClient: MongoClient
  def isValid: Boolean
  def ping: Task[Unit]
  def database: MongoDatabase
  def admin: MongoDatabase
  def logs: MongoDatabase
  def temp: MongoDatabase
  def compact(collection: String): Task[Unit]
  def close(): Unit
}

object MongoDB extends LoggingHelper2 {
  /**
   * Starts at 0 and is shared by the whole process; AtomicLong lets concurrent callers take
   * distinct values without locking.
   */
  val serialId: AtomicLong = new AtomicLong(0)
}
