/*
 * Shared aggregation prefix: unwind records, then make each record the document root.
 */
package ambience.datasets

import org.mongodb.scala.bson.BsonDocument

object CachedHelper {

  val BaseSteps = List[BsonDocument](
    BsonDocument("$unwind" -> "$records"),
    BsonDocument("$replaceRoot" -> BsonDocument("newRoot" -> "$records"))
  )

}
