/*
 * Appends a JSON value to the queue collection as a new document in state Added. The document
 * holds the creation time, this writer's id and a freshly generated ObjectId, and write returns
 * that id as hex.
 */
package com.alvator.queue.mongodb

import com.alvator.arch.Clock
import com.alvator.mongodb.JsonTransformer.toBson
import com.alvator.mongodb.{MongoDB, enrichDatabase}
import com.alvator.queue.{QItemId, QWriter}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonObjectId, BsonString}

import scala.concurrent.ExecutionContext

class MQWriter(clock: Clock,
               mongoDB : MongoDB,
               collectionName: String,
               myId : String) extends QWriter[Task] {
  implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt
  val cltn = mongoDB.database.getRichCollection(collectionName)
  val myIdValue = BsonString(myId)

  def write(json : Json) : Task[QItemId] = {
    // The id is generated before the insert, so it can be returned without reading the insert
    // result.
    val id = BsonObjectId ()
    val doc = BsonDocument (
      "_id" -> id,
      "created" -> BsonDateTime (clock.now),
      "createdBy" -> myIdValue,
      "state" -> MQState.Added,
      "content" -> toBson (json))
    cltn.insertOneT(Document (doc)).map (_ => QItemId (id.getValue.toHexString))
  }
}
