/*
 * Declares the asynchronous storage operations for explorer documents and map layers, each
 * returning a Task whose Left carries a readable error message instead of failing.
 */
package ambience.gis.explorer.db

import ambience.arch.MongoDBLinkResolver.LinkJson
import ambience.module.UserDB.User
import com.alvator.mongodb.MongoDB
import io.circe.Json
import monix.eval.Task

trait ExplorerDB {
  val mongoDB: MongoDB

  def load(user: User, link: LinkJson): Task[Either[String, Json]]

  def save(user: User, explorer: Json): Task[Either[String, Unit]]

  def saveMigration(explorer: Json): Task[Either[String, Unit]]

  def layerList(): Task[Either[String, List[Json]]]

  def loadLayer(id: String): Task[Either[String, Json]]

  def loadGeoJsonFeatureProperties(name: String): Task[Either[String, Json]]
}
