/*
 * Serves dataset records: the route builds the records for the given dataset name on behalf of a
 * fixed user read from configuration, not the caller, and returns them as one JSON array.
 */
package ambience.cms.management

import ambience.api.Datasets
import ambience.api.Datasets.{Name, Parameters}
import ambience.gravity.GravityHelper.seg1
import ambience.module.UserDB.User
import com.alvator.arch.Elixir._
import com.alvator.gravity.Gravity.UnauthorizedResponseT
import com.alvator.gravity.GravityResponse
import com.typesafe.config.Config
import io.circe.Json
import monix.eval.Task

trait DatasetRoute {
  // The self-type gives access to get, userDB and log from the management module.
  this: CMSManagementModule =>

  lazy val dataset: Datasets = get[Datasets]
  lazy val datasetUser: String = get[Config].getString("ambience.modules.cms-management.dataset-user")

  lazy val datasetRoute = seg1 { name => _ =>
    for {
      optUser <- getUser
      ret <- optUser match {
        case Some(user) => for {
          // Records are built with empty parameters and collected fully into a list before the
          // response is written.
          docs <- dataset.buildRecords(user, Name(name.value), Parameters(Json.obj())).toListL
        } yield GravityResponse.json(docs.map(_.toJson()).mkString("[", ",", "]"))
        // If the configured user does not exist, every request gets an unauthorized response;
        // getUser logs a warning each time.
        case None => UnauthorizedResponseT
      }
    } yield ret
  }

  def getUser: Task[Option[User]] = userDB.getUserByName(datasetUser).map { ret =>
    if (ret.isEmpty) log.warn(s"No Dataset User $datasetUser found")
    ret
  }
}
