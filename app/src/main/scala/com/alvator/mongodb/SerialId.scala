/*
 * Issues named serial numbers kept as fields of one shared document in SerialIds, atomically
 * incremented by an upserting findOneAndUpdate that returns the updated value, so the first call
 * for a name yields 1.
 */
package com.alvator.mongodb

import com.alvator.arch.LoggingHelper2
import com.mongodb.client.model.FindOneAndUpdateOptions
import monix.eval.Task
import org.bson.BsonInt32
import org.mongodb.scala.model.{Projections, ReturnDocument, Updates}

object SerialId extends LoggingHelper2 {
  val RecordName = "Singleton"

  def get (mongoDB: MongoDB, name: String): Task[Int] =
  {
    val serialCollection = enrichDatabase (mongoDB.database) getRichCollection "SerialIds"

    val update = Updates.inc (name, 1)
    val options = new FindOneAndUpdateOptions () upsert true returnDocument ReturnDocument.AFTER projection Projections.include (name)

    serialCollection.findOneAndUpdateT (DBUtils.whereId(RecordName), update, options)
      .map {
        // -1 means no document or Int32 field came back, and errors are logged and become -2, so
        // negative results signal failure.
        optDoc => optDoc.flatMap (_.get[BsonInt32](name).map (_.getValue)) getOrElse -1
      }
      .onErrorHandle {
			ex =>
				log.error (s"Can't get $name: $ex", ex)
				-2
		}
  }
}
