/*
 * Builds the chainsets a user may choose, either for a record editor or for one workgroup. Each
 * chain is flagged when it also appears among the chainsets that carry the validation-endpoint
 * marker. A record editor's workgroups are looked up through GetWorkgroups on the RecordEditor
 * collection. Both entry points end in getChainsets, which fetches the two chainset lists one
 * after the other and merges them.
 */
package ambience.recordeditor.manager

import scala.util.{Left, Right}

import monix.eval.Task
import org.mongodb.scala.bson._

import ambience.api.ChainSetAPI
import ambience.api.ChainSetAPI.ChainSetInfo
import ambience.framework.GetWorkgroups
import ambience.framework.GetWorkgroups.Workgroups
import ambience.module.UserDB.User
import ambience.recordeditor.Model.{ChainDefinition, ChainSetDefinition}
import ambience.recordeditor.manager.Collections.recordEditorsT
import com.alvator.arch.Elixir

object ChainSetBuilder {
  lazy val csapi = Elixir.get[ChainSetAPI]

  def getChainsetChoices(user : User, brId : String) : Task[Either[String, List[ChainSetDefinition]]] =
    for {
      optwgs <- GetWorkgroups(user, recordEditorsT, BsonString(brId))
      result <- getChainsets(user, optwgs)
    } yield result

  def getChainsetChoicesForWorkgroup(user: User, wgId: String): Task[Either[String, List[ChainSetDefinition]]] =
    // An empty wgId gives an empty workgroup set rather than a set holding the empty string.
    getChainsets(user, Some(Workgroups(if(wgId.isEmpty) Set[String]() else Set(wgId))))

  def getChainsets(user: User, optwgs: Option[Workgroups]): Task[Either[String, List[ChainSetDefinition]]] =
    optwgs match {
      case Some(wgs) => getChainsets(user, wgs.values).map(value => Right(value))
      case None =>  Task.now(Left("Record editor not found"))
    }

  def getChainsets(user: User, wgs : Set[String]) : Task[List[ChainSetDefinition]] =
    for {
      a <- csapi.getChainsetsForWorkgroups(user, wgs)
      b <- csapi.getChainsetsWithMarkerForWorkgroups(user, ChainSetAPI.ValidationEndpoint, wgs)
      result <- Task.now(merge(a, b))
    } yield result

  // Flags each chain in a that also appears (by chainset name and chain) in b
  def merge(a: List[ChainSetInfo], b: List[ChainSetInfo]): List[ChainSetDefinition] = {
    // Keys join the chainset name and the chain with ':', so chainset "A" with chain "x" gives
    // "A:x". Matching is by name, not id, so chainsets with the same name share flags.
    val validations = b.flatMap { csi =>
      csi.chains.map(ch => csi.name + ":" + ch)
    }.toSet

    a.map(csi => ChainSetDefinition(csi.id, csi.name,
      csi.chains.map(ch => ChainDefinition(ch, validations.contains(csi.name + ":" + ch)))))
  }
}
