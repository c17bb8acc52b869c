/*
 * Saves each import resource. Its bytes go to the binary store under the new store/category/name,
 * and then a resource document is added holding the returned content id and a
 * "<store>_<category>_<name>" unique key. saveResources runs every save and answers with the first
 * failure message, or else with every info carrying its content id.
 */
package ambience
package cms
package management

import `import`.ResourceInfo
import `import`.Util.getMimetypeFromName
import management.resources.BinaryStoreHelper
import module.UserDB.User
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Stores each imported resource's content in its binary store and adds its document under the
 * new id, name and content id.
 */
trait ResourceSaver { this: CMSManagementModule =>

  def saveResources(user: User, infos: List[ResourceInfo]): Task[Either[String, List[ResourceInfo]]] =
    // A Left from one save does not stop the others. Results are checked afterwards, so resources
    // saved before a failure stay stored.
    Task.traverse(infos)(saveResource(user, _)).map { results =>
      results.collectFirst { case Left(msg) => msg }.toLeft(results.collect { case Right(i) => i })
    }

  def saveResource(user: User, info: ResourceInfo): Task[Either[String, ResourceInfo]] = {
    val scn = info.newScn
    // The document is built from the new name, so the guessed contentType follows the renamed
    // file.
    val json = Json.obj(
      "_id"         -> Json.fromString(info.resourceId),
      "store"       -> Json.fromString(scn.store),
      "category"    -> Json.fromString(scn.category),
      "name"        -> Json.fromString(scn.name),
      "description" -> Json.fromString(""),
      "contentType" -> Json.fromString(getMimetypeFromName(scn.name)))
    BinaryStoreHelper.doStoreUpload(user, scn.store, json, info.zipItem.bytes).flatMap {
      case None => Task.now(Left(s"Unable to store resource $scn"))
      case Some(contentId) =>
        // This is the key format that keyToScn in ImportRunner splits back into a name when the
        // next import checks for clashes.
        val key = s"${scn.store}_${scn.category}_${scn.name}"
        val doc = Document(json.deepMerge(Json.obj(
          "contentId"                 -> Json.fromString(contentId),
          resourcesManager.uniqueKey  -> Json.fromString(key))).noSpaces)
        resourcesManager.addWithUUID(user, BsonString(key), doc).map {
          case Left(msg) => Left(msg.msg)
          case Right(_)  => Right(info.copy(contentId = Some(contentId)))
        }
    }
  }
}
