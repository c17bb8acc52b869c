/*
 * Loads every enabled, named chain set the user may access and keys them by ChainSetName.
 */
package ambience
package etl

import ambience.codex.URFilter
import ambience.etl.ETLCollections.{chainsetsCltnT => chainsets}
import ambience.module.UserDB._
import com.alvator.codex.CodexFilter.{And => &&, _}
import monix.eval.Task
import org.bson.BsonBoolean

object GetAllRawChainsets {
  val exists = Exists("name")
  val enabled = Eq("enabled", new BsonBoolean(true))
  def apply (user: User): Task[Map[ChainSetName, ETLChainSet]] = {
    val userFilter = URFilter.accessFilter(user)
    for {
      cltn <- chainsets
      docs <- cltn.findO(&&(userFilter, exists, enabled)).toListL
      // Documents for which BsonToOptChainSet yields nothing are dropped, and if two share a name,
      // toMap keeps the last.
      chainsets <- Task(docs flatMap BsonToOptChainSet.apply)
    } yield chainsets.map(etl => ChainSetName(etl.name) -> etl).toMap
  }
}
