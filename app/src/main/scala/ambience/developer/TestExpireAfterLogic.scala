/*
 * Counts documents whose field holds a date at or before now minus expireAfterSeconds, and logs
 * the count with its request.
 */
package ambience.developer

import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.model.Filters.{`type`, and, lte}
import org.bson.BsonType.DATE_TIME
import monix.eval.Task

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.enrichCollection

object TestExpireAfterLogic extends LoggingHelper2 {
  def run(eat: TestExpireAfter): Task[Long] = {
    val cltn = Elixir.get[MongoDB].mongoClient.getDatabase(eat.dbName).getCollection(eat.cltnName)

    // Example: 3600 seconds gives a cutoff of now minus 3,600,000 ms. The type filter excludes
    // non-date values.
    val filterValue = lte(eat.field, BsonDateTime(System.currentTimeMillis() - eat.expireAfterSeconds * 1000))
    val filterType = `type`(eat.field, DATE_TIME)
    val filters = and(filterValue, filterType)

    cltn.countDocumentsT(filters) map {reply => log.info(s"$eat => $reply"); reply}
  }
}
