package ambience.datasets

import com.alvator.codex.CodexFilter
import com.alvator.coredata.AggregationBuilder._
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.BsonString
import io.circe.Json
import ambience.module.UserDB._

object DatasetAccessFilter {
  // Users with the "mod-datasets" privilege see every dataset; others only those granted to their enabled roles
  def getAccessFilter(user: User): List[BsonDocument] =
    // Returning Nil adds no filter documents, so privileged users' queries stay unrestricted.
    if (user.privileges contains "mod-datasets") Nil
    else {
      val rids = user.roles.filter(_.enabled).map(_.id)
      // The builder's JSON is rendered compactly and parsed back into a BsonDocument holding the
      // role ids as strings.
      List(BsonDocument(in("access.roles", rids.map(Json.fromString).toSeq: _*).noSpaces))
    }

  /**
   * Same rule as getAccessFilter, expressed as a CodexFilter for Codex queries instead of raw
   * BSON.
   */
  def getCodexAccessFilter(user: User): CodexFilter =
    if (user.privileges contains "mod-datasets") CodexFilter.All
    else {
      // Example: roles a (enabled) and b (disabled) give the set {"a"}, and any duplicate ids
      // collapse in the Set.
      val rids = user.roles.filter(_.enabled).map(_.id)
      CodexFilter.In("access.roles", rids.map(BsonString(_)).toSet)
    }
}
