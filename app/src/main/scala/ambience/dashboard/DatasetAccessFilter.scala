/*
 * Builds the MongoDB conditions that limit a user's datasets to those shared with the user's
 * enabled roles.
 */
package ambience.dashboard

import ambience.module.UserDB.User
import com.alvator.coredata.AggregationBuilder.in
import org.mongodb.scala.bson.BsonDocument

object DatasetAccessFilter {

  def getAccessFilter (user: User): List[BsonDocument] = {
    // users with the dataset privilege see everything
    if (user.privileges contains "mod-datasets") Nil
    else {
      // Roles a (enabled) and b (disabled) give an in-condition on access.roles with only a.
      val rids = user.roles filter (_.enabled) map (_.id)
      val json = in ("access.roles", (rids map io.circe.Json.fromString).toSeq :_*)
      // The circe JSON is printed compactly, then parsed into a BsonDocument.
      List(BsonDocument(json.noSpaces))
    }
  }

}
