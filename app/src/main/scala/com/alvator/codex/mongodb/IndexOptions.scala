/*
 * Builds MongoDB driver index options from a CodexIndex, choosing settings by the configured
 * protocol. Expiry indexes get a TTL, indexes both unique and sparse go through uniqueSparseIndex,
 * and the rest copy whichever unique and sparse flags are set. The protocol is read lazily from
 * the Elixir Config on first use.
 */
package com.alvator.codex.mongodb

import java.util.concurrent.TimeUnit

import com.alvator.arch.Elixir
import com.alvator.codex.CodexIndex
import com.alvator.codex.CodexIndex.ExpireAt
import com.typesafe.config.Config
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.model.{IndexOptions => JIndexOptions}

object IndexOptions {

  val MongoDB4 = "mongodb4"
  val DocumentDB4 = "documentdb4"
  val BsonTrue = BsonBoolean(true)
  val BsonFalse = BsonBoolean(false)

  lazy val config: Config = Elixir.get[Config]
  lazy val MongoProtocol: String = config.getString("elixir.mongo.protocol")
  /**
   * Any protocol value other than "documentdb4" counts as MongoDB.
   */
  lazy val IsDocumentDB: Boolean = MongoProtocol == DocumentDB4
  lazy val IsMongoDB: Boolean = ! IsDocumentDB

  def apply(options: CodexIndex): JIndexOptions = {
    options match {
      // A zero-second TTL makes each document expire at the date held in the indexed field.
      case ExpireAt(_) => JIndexOptions().expireAfter(0L, TimeUnit.SECONDS)
      case idx if uniqueAndSparse(idx) => uniqueSparseIndex(idx.field)
      case _ =>
        val options1 = JIndexOptions()
        // Flags left as None keep the driver defaults.
        options.unique.foreach(options1.unique(_))
        options.sparse.foreach(options1.sparse(_))
        options1
    }
  }

  def uniqueAndSparse(idx: CodexIndex): Boolean = {
    idx.unique.contains(true) && idx.sparse.contains(true)
  }

  def uniqueSparseIndex(uniqueKey: String) :JIndexOptions = {
    if (IsMongoDB) {
      // unique only among documents where the key exists
      val options = JIndexOptions().unique(true)
      options.partialFilterExpression(Document(uniqueKey -> Document("$exists" -> BsonTrue)))
    } else {
      JIndexOptions().unique(true).sparse(true)
    }
  }
}
