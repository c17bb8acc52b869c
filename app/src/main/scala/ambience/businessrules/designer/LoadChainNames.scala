/*
 * Finds chain names for a business rule: reads its JSON through BRManager, takes the chainsetName
 * string, then loads that chain set as the user may see it and returns its sorted chain keys. A
 * missing rule, field or document yields an empty list.
 */
package ambience.businessrules.designer

import ambience.businessrules.management.BRManager
import ambience.codex.URFilter
import ambience.module.UserDB.User
import cats.data.OptionT
import com.alvator.arch.Elixir
import com.alvator.codex.CodexFilter.{And, Eq}
import com.alvator.codex.{CodexCollection, CodexDB}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

object LoadChainNames {
  def apply(user: User, brId: String): Task[List[String]] = (
    for {
      json <- OptionT(BRManager.get(user, brId))
      chainsetName <- OptionT(Task(getChainsetName(json)))
      // Wrapping in Option keeps an empty list a success, so only missing data falls through to
      // Nil.
      chains <- OptionT(loadChainNames(user, chainsetName) map (Option(_)))
    }
    yield chains
  ).value map (_.getOrElse(Nil))

  def getChainsetName(json: Json): Option[String] =
    json.hcursor.downField("chainsetName").as[String].toOption

  def loadChainNames(user: User, chainsetName: String): Task[List[String]] = {
    val withName = Eq("name", BsonString(chainsetName))
    for {
      cltn <- cltnT
      filter <- URFilter.getAccessFilter(user)
      // The access filter is ANDed with the name match, so a chain set the user cannot see behaves
      // as absent.
      optDoc <- cltn.findO(And(filter, withName)).firstOptionL
      names <- Task(optDoc map getChainNames getOrElse Nil)
    }
    yield names
  }

  // Chain names are the keys of the "chains" sub-document, sorted
  def getChainNames(doc: Document): List[String] = doc.get[BsonDocument]("chains") match {
    case Some(bdoc) => bdoc.keySet.asScala.toList.sorted
    case None => Nil
  }

  lazy val codexDB = Elixir.get[CodexDB]
  /**
   * memoize runs the collection lookup once and reuses it on later calls.
   */
  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("ChainSets").memoize
}
