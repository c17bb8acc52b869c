package ambience.module

import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters

/** Filters shared by the documents the platform stores. */
object AmbienceDB {
  val BsonTrue: BsonBoolean = BsonBoolean(true)

  /** Documents whose `enabled` field is true. */
  val IsEnabled: Bson = Filters.eq("enabled", BsonTrue)

  /** Documents not in the recycle bin: deleting moves the `name` key to `name-deleted` (DocumentManager2). */
  val NotDeleted: Bson = Filters.exists("name")
}
