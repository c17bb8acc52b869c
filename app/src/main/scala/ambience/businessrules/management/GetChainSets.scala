/*
 * Looks up the chain sets visible through the given workgroups and returns them as a map from
 * chain-set name to its chains.
 */
package ambience.businessrules.management

import ambience.framework.GetWorkgroups.Workgroups
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import ambience.api.ChainSetAPI
import monix.eval.Task

object GetChainSets {

  def apply(user: User, optWorkgroups: Option[Workgroups]): Task[Map[String, List[String]]] = optWorkgroups match {
    case Some(wgs) =>
      // Items with the same name collapse in toMap, and the last one wins.
      Elixir.get[ChainSetAPI].getChainsetsForWorkgroups(user, wgs.values).map(_.map(item =>  (item.name -> item.chains)).toMap)

    case None =>
      Task.now(Map.empty)
  }
}
