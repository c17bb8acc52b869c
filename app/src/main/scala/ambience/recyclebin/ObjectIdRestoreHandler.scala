/*
 * Adapts restoring to collections whose _id is a MongoDB ObjectId, converting hex-string ids to
 * ObjectId values and back.
 */
package ambience.recyclebin

import com.alvator.mongodb.MongoDB
import org.bson.BsonObjectId
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonString, BsonValue}

class ObjectIdRestoreHandler(mongoDB: MongoDB, cltnName: String, uniqueKey: String)
  extends RestoreHandler(mongoDB, cltnName, uniqueKey)
{
  override def bsonId(id: String): BsonValue = {
    org.mongodb.scala.bson.BsonObjectId(id)
  }

  override def idFromBson(doc: Document): Option[String] = {
    doc.get[BsonObjectId]("_id").map(_.getValue.toHexString)
  }

  override def fixId(doc: Document): Document = {
    idFromBson(doc) match
    {
      // A document whose _id is absent or not an ObjectId yields None and is returned unchanged;
      // otherwise _id is replaced by its hex string.
      case Some(s) => doc.updated("_id" -> BsonString(s))
      case None => doc
    }
  }
}
