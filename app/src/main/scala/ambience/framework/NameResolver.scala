package ambience
package framework

import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.model.Filters

object NameResolver {
  // A value that is already a UUID is returned as is; otherwise the _id of the
  // enabled document whose keyName field equals the value is looked up.
  def resolve(cltn: RichMongoCollection, keyName: String, value: String): Task[Option[String]] =
    if (isValidUUID(value))
      Task.now(Some(value))
    else {
      val filter = Filters.and(isEnabled, Filters.eq(keyName, BsonString(value)))
      // Only the first match is used, and its _id must be a BSON string.
      cltn.findOneO(filter).headOptionL.map(_.map(_("_id").asString.getValue))
    }

  /**
   * Checks shape only: 36 characters in dash-separated groups of 8-4-4-4-12, with no check on
   * which characters appear.
   */
  def isValidUUID(s: String): Boolean =
    s.length == 36 && s.split('-').map(_.length).toList == List(8, 4, 4, 4, 12)

  val isEnabled: Bson = Filters.eq("enabled", BsonBoolean(true))
}
