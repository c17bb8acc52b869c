/*
 * Stores form results in the FormResults collection, each stamped to expire after a configured
 * default. The collection is built lazily on first use, which also starts creating a TTL index on
 * expireAt without waiting for it to finish.
 */
package ambience.form.designer

import java.util.concurrent.TimeUnit._

import com.alvator.arch.Elixir
import com.alvator.mongodb.MongoDB
import com.mongodb.client.model.IndexOptions
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32}
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.mongodb.RichMongoCollection

object FormResults {

  lazy val DefaultExpiryMS: Long = Elixir.get[Config].getDuration("ambience.form.results.default-expiry", MILLISECONDS)

  lazy val formResults: RichMongoCollection = {
    val c = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("FormResults"))

    // documents expire at the time stored in their expireAt field
    val expiryIndexOptions = new IndexOptions()
      .expireAfter(0L, SECONDS)
    c.createIndexT(Document("expireAt" -> BsonInt32(1)), expiryIndexOptions).runAsyncAndForget

    c
  }

  def insert(doc: Document): Task[Unit] =
    // BsonDateTime takes milliseconds, so expireAt is the clock's now plus DefaultExpiryMS, for
    // example 1000 plus 60000 gives 61000; any expireAt already in doc is replaced.
    for (_ <- formResults.insertOneT(doc.updated("expireAt" -> BsonDateTime(RuntimeHandler.clock.now + DefaultExpiryMS)))) yield ()

}
