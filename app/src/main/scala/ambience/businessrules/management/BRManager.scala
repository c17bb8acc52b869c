/*
 * Stores and serves business-rule documents kept in a Codex collection keyed by "name". get loads
 * the documents the user may access, enriches each with role and workgroup details, and returns
 * them as one JSON array. save stamps a modification time, strips the name fields and hands the
 * document to the inherited save. The chainset methods build an id-to-name map of chainsets for a
 * rule's or a given workgroup's workgroups.
 */
package ambience.businessrules.management

import ambience.api.{WorkgroupsAPI, ChainSetAPI}
import ambience.businessrules.Collections
import ambience.codex.{DocumentManager, URFilter, UUIDDocumentManager}
import ambience.framework.GetWorkgroups.Workgroups
import ambience.framework.{GetWorkgroups, URAugment3, UserRoleInfo2}
import ambience.module.UserDB._
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable

import com.alvator.arch.{ Elixir, LogMessage, LoggingHelper2 }
import com.alvator.codex.{ CodexCollection, CodexFilter, CodexFindOptions }
import CodexFilter._
import io.circe.Json
import io.circe.parser._
import com.alvator.coredata.JsonProcessor._
import monix.eval.Task
import monix.execution.Scheduler

object BRManager extends UUIDDocumentManager with LoggingHelper2 {

  lazy val cltnT: Task[CodexCollection] = Collections.BusinessRules.cltnT
  lazy val uniqueKey = "name"
  lazy val extension = ".business-rules.json"

  private type UnAugmenter = Json => Json

  lazy val csapi = Elixir.get[ChainSetAPI]

  override def get(user: User): Task[Json] =
    for {
      filter <- URFilter.accessFilterT(user)
      info <- UserRoleInfo2.load
      wgInfo <- WorkgroupsAPI.allInfo(user)
      options = CodexFindOptions.sorts(CodexFindOptions.Ascending(uniqueKey))
      coll <- Collections.BusinessRules.cltnT
      // Only documents that pass the user's access filter and have a "name" field are returned,
      // sorted ascending by name.
      reply <- coll.findO(And(filter, DocumentManager.exists(uniqueKey)), options).toListL
    } yield parse(reply map(doc => augment(info, wgInfo)(doc).toJson ) mkString("[", ",\n", "]")) match {
      case Left(err) => log.error("Error parsing BSON json output: " + err); Json.fromValues(Nil)
      case Right(json) => json
    }

  def getChainsetChoices(user: User, brId: String): Task[Either[String, Map[String, String]]] =
    for {
      optwgs  <- GetWorkgroups(user, Collections.BusinessRules.cltnT, BsonString(brId))
      choice  <- getChainsets(user, optwgs)
    } yield choice

  def getChainsetChoicesForWorkgroup(user: User, wgId: String): Task[Either[String, Map[String, String]]] = {
    val set =
      // An empty id still gives Some with an empty set, so the chainset lookup runs with no
      // workgroups instead of short-circuiting.
      if (wgId.isEmpty == false) Set(wgId)
      else Set.empty[String]
    getChainsets(user, Some(Workgroups(set)))
  }

  def getChainsets(user: User, optwgs: Option[Workgroups]): Task[Either[String, Map[String, String]]] =
      optwgs match {
      case Some(wgs) =>
        csapi.getChainsetsForWorkgroups(user, wgs.values).map(list => Right((list map (cs => cs.id -> cs.name)).toMap))
      case None =>
        // No workgroups gives an empty map; the shown code never builds a Left here.
        Task.now(Right(Map.empty))
    }

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    // The current epoch millis are written in extended-JSON $date/$numberLong form, and deepMerge
    // lets this value replace any lastModified sent by the client.
    val extras = Json.obj(
      "lastModified" -> Json.obj("$date" -> Json.obj("$numberLong" -> Json.fromString(System.currentTimeMillis.toString)))
    )

    super.save(user, UnAugmenter(json.deepMerge(extras)))
  }

  /**
   * ownerName, access.roleNames and workgroupNames are removed so they are not stored with the
   * rule.
   */
  val UnAugmenter: UnAugmenter = {
    val transformations = List(
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames")),
      Remove(JsonPath("workgroupNames"))
    )

    run(transformations, _)
  }

  private def augment(info: UserRoleInfo2.Info, wgInfo: WorkgroupsAPI.Info)(doc: immutable.Document) =
    URAugment3(info, wgInfo)(doc)

  // -----  Initialization  -----

  // Initialize this manager on load
  init().runToFuture(Scheduler.global)
}
