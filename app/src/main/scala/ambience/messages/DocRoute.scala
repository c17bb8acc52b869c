package ambience.messages

import com.alvator.mongodb.MongoDB

import io.circe._

import ambience.framework._

object DocRoute {
  final case class UserInfo(id: String, name: String)
}

abstract class DocRoute(
  mongoDB: MongoDB, mgr: UUIDDocumentManager2, writeGroup: String
) extends UUIDDocumentRoute2(mgr, writeGroup) with com.alvator.arch.LoggingHelper2 {

  // Replaces string user ids with user names; non-string entries and unknown ids are dropped
  def idToUserName(userMap: Map[String, InboxDocumentRoute.UserInfo], arr: Seq[Json], json: Json): Seq[Json] =
    // Input order and duplicates are kept, so two entries of the same known id yield its name
    // twice.
    arr.flatMap(_.asString).map(userMap.lift(_).map(_.name)).flatten.map(Json.fromString(_))
}
