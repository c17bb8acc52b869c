/*
 * Implements CodexDB on top of MongoDB. Each collection getter wraps a named collection from one
 * of four databases (main, admin, temp, logs) in a MongoDBCodexCollection. The name listers stream
 * a database's collection names and gather them into a set. The MongoDB handle is looked up lazily
 * through get.
 */
package com.alvator.codex.mongodb

import com.alvator.arch.Elixir._
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.RichMongoCollection

import com.alvator.codex._

import monix.eval._
import monix.reactive._

class MongoDBCodexDB () extends CodexDB {
  /**
   * Lazy, so get[MongoDB] runs once, on first access, rather than when the class is built.
   */
  lazy val mongoDB: MongoDB = get[MongoDB]

  override
  def getCodexCollection (name: String): Task[CodexCollection] = {
    // Task defers building the wrapper until the task runs; this only creates a collection handle
    // and does not read any documents.
    Task{new MongoDBCodexCollection(new RichMongoCollection(mongoDB.database.getCollection(name)))}
  }

  override
  def getAdminCodexCollection (name: String): Task[CodexCollection] = {
    Task{new MongoDBCodexCollection(new RichMongoCollection(mongoDB.admin.getCollection(name)))}
  }

  override
  def getTempCodexCollection (name: String): Task[CodexCollection] = {
    Task{new MongoDBCodexCollection(new RichMongoCollection(mongoDB.temp.getCollection(name)))}
  }

  override
  def getLogCodexCollection (name: String): Task[CodexCollection] = {
    Task{new MongoDBCodexCollection(new RichMongoCollection(mongoDB.logs.getCollection(name)))}
  }

  override
  def getCodexCollectionNames: Task[Set[String]] = {
    // toListL waits for the publisher to finish, so the whole name list is collected first; an
    // empty database yields an empty set.
    Observable.fromReactivePublisher(mongoDB.database.listCollectionNames).toListL.map(_.toSet)
  }

  override
  def getTempCodexCollectionNames: Task[Set[String]] = {
    Observable.fromReactivePublisher(mongoDB.temp.listCollectionNames).toListL.map(_.toSet)
  }

  override
  def getLogCodexCollectionNames: Task[Set[String]] = {
    Observable.fromReactivePublisher(mongoDB.logs.listCollectionNames).toListL.map(_.toSet)
  }
}
