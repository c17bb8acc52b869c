/*
 * Lazily opens the message inbox, message and attachment MongoDB collections, each wrapped in
 * RichMongoCollection and taken from one database looked up on first use.
 */
package ambience.messages

import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import org.mongodb.scala.bson.collection.immutable.Document

object Collections {
  /**
   * Fetched from Elixir only when a collection is first touched.
   */
  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]

  lazy val inboxCltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection[Document]("MessagesInbox"))

  lazy val messagesCltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection[Document]("Messages"))

  lazy val attachmentsCltn: RichMongoCollection =
    new RichMongoCollection(mongoDB.database.getCollection[Document]("MessagesAttachments"))
}
