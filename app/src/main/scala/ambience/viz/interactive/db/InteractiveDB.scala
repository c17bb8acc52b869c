/*
 * Defines how visualisations are stored: a user can list them, or save a visualisation's settings
 * by id.
 */
package ambience.viz.interactive.db

import ambience.module.UserDB.User
import ambience.viz.Model.Settings
import com.alvator.mongodb.MongoDB
import io.circe.Json
import monix.eval.Task

trait InteractiveDB {
  def mongoDB: MongoDB

  def list(user: User): Task[Seq[Json]]

  def save(user: User, id: String, explorer: Settings): Task[Either[String, Unit]]
}
