/*
 * Finds the first chainset document the user may access, matched by bracket-stripped name or by
 * _id, and converts it to an ETLChainSet. getFilter ANDs the access filter with that key match,
 * getRawChainSet runs it, and getChainSet then runs import resolution on any result.
 */
package ambience
package etl

import codex.URFilter
import module.UserDB.User

import com.alvator.codex.{CodexFilter => CF}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object ChainSetLoader {
  def getChainSet(user: User, csId: ChainSetIdentifier): Task[Option[ETLChainSet]] = {
    getRawChainSet(user, csId).flatMap {
      case Some(cs) => ImportResolver.apply(user, cs).map(Some(_))
      case None     => Task.now(None)
    }
  }

  def getRawChainSet(user: User, csId: ChainSetIdentifier): Task[Option[ETLChainSet]] = {
    for {
      cltn <- ETLCollections.chainsetsCltnT
      chainDoc <- cltn.findO(getFilter(user, csId)).firstOptionL
    } yield chainDoc.flatMap(BsonToOptChainSet.apply)
  }

  def getFilter(user: User, csId: ChainSetIdentifier): CF = {
    // Only enabled roles are passed, so a disabled role grants no access.
    val filterA = URFilter.getAccessFilter(user.id, user.roles.filter(_.enabled).map(_.id))
    val filterB = csId match {
      // For example, "[daily]" is looked up as "daily".
      case name: ChainSetName => CF.Eq("name", BsonString(name.chainsetName))
      case ChainSetId(chainsetId) => CF.Eq("_id", BsonString(chainsetId))
    }
    CF.And(filterA, filterB)
  }
}
