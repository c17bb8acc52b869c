/*
 * Finds the validation chainsets for a form's workgroups and maps each chainset name to its
 * chains. The formId overload resolves the workgroups and then delegates to the Option overload.
 */
package ambience.form.designer

import ambience.module.UserDB.User
import org.mongodb.scala.bson.BsonString
import ambience.form.Collections.formsT
import com.alvator.arch.Elixir
import ambience.api.ChainSetAPI.ValidationEndpoint
import monix.eval.Task
import ambience.framework.GetWorkgroups
import ambience.framework.GetWorkgroups.Workgroups

object GetValidationChainsets {
  def apply(user: User, formId: String): Task[Map[String, List[String]]] = {
    for {
      optWorkgroups <- GetWorkgroups(user, formsT, BsonString(formId))
      result        <- apply(user, optWorkgroups)
    } yield result
  }

  def apply(user: User, optWorkgroups: Option[Workgroups]): Task[Map[String, List[String]]] = optWorkgroups match {
    case Some(wgs) =>
      val marker = ValidationEndpoint
      Elixir.get[ambience.api.ChainSetAPI]
        .getChainsetsWithMarkerForWorkgroups(user, marker, wgs.values)
        .map(_.map{item => item.name -> item.chains}.toMap)
    // Unresolved workgroups give an empty map without calling the API.
    case None => Task.now(Map.empty)
  }
}
