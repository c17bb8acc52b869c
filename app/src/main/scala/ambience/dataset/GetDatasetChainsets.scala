/*
 * Looks up the chainsets carrying the dataset marker for a dataset's workgroups and returns them
 * as chainset name to chain list. The first overload resolves the user's workgroups and hands them
 * to the second.
 */
package ambience.dataset

import ambience.api.ChainSetAPI
import ambience.api.ChainSetAPI._
import ambience.module.UserDB
import ambience.module.UserDB.User
import com.alvator.arch.Elixir

import monix.eval.Task
import org.mongodb.scala.bson.BsonObjectId

object GetDatasetChainsets {

  def apply(user: User, dsId: BsonObjectId):
      Task[Map[String, List[String]]] =
    for {
      workgroups <- GetWorkgroups(user, dsId)
      result     <- apply(user, workgroups)
    } yield result

  def apply(user: UserDB.User, optWorkgroups: Option[GetWorkgroups.Workgroups]):
      Task[Map[String, List[String]]] =
    optWorkgroups match {
      case Some(wgs) =>
        Elixir.get[ChainSetAPI].getChainsetsWithMarkerForWorkgroups(user, DatasetEndpoint, wgs.values)
              .map (_.map (item => item.name -> item.chains).toMap)
      // No workgroups means the dataset was not found for this user, so the result is an empty
      // map.
      case None      =>
        Task.now (Map.empty[String, List[String]])
    }
}
