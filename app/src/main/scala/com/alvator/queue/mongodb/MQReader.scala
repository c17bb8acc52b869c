/*
 * Takes the next queue document still in state Added and marks it Seen, with the clock time and
 * this reader's id, in a single findOneAndUpdateT call. It then returns that document's id and
 * content as a QItem, or None when no Added document exists.
 */
package com.alvator.queue.mongodb

import com.alvator.arch.{Clock, LoggingHelper2}
import com.alvator.mongodb.BsonTransform.toJson
import com.alvator.mongodb.{MongoDB, enrichDatabase}
import com.alvator.queue.{QItem, QItemId, QReader}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonObjectId, BsonString}
import org.mongodb.scala.model.{Filters, Updates}

import scala.concurrent.ExecutionContext

class MQReader(clock: Clock,
               mongoDB : MongoDB,
               collectionName: String,
               myId : String) extends QReader[Task] with LoggingHelper2 {
  implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt
  val cltn = mongoDB.database.getRichCollection(collectionName)
  val myIdValue = BsonString(myId)

  def read() : Task[Option[QItem]] = {
    val updates = Updates.combine (
      Updates.set ("state", MQState.Seen),
      Updates.set ("seen", BsonDateTime (clock.now)),
      Updates.set ("seenBy", myIdValue))
    cltn.findOneAndUpdateT (Filters.eq ("state", MQState.Added), updates)
      .map ( _ match {
          case Some(doc) =>
            // The document is already marked Seen at this point, yet None is returned if _id is
            // not an ObjectId or if content is missing or not a document.
            for {
              qid <- doc.get[BsonObjectId]("_id").map (v => QItemId(v.getValue.toHexString))
              json <- doc.get[BsonDocument]("content").map (bv => toJson(bv))
            } yield QItem(qid, json)
          case None => None
        } )
  }
}
