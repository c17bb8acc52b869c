/*
 * Lists, adds and saves workflow documents for a user. Listing first gathers chainset names, the
 * user's access filter, role info and workgroup info in turn, then reads the collection sorted by
 * name and enriches each document. Saving normalizes the JSON with FixWorkflow and refreshes its
 * chainset name before handing it to the base manager. Chainset choices can also be narrowed to a
 * set of workgroups.
 */
package ambience
package workflow.management

import api.ChainSetAPI
import api.WorkgroupsAPI
import framework._
import module.UserDB._
import workflow.MongoHelper
import workflow.designer.db.FixWorkflow
import workflow.management.GetWorkgroups.Workgroups

import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.coredata.JsonProcessor._
import com.alvator.json.JsonLens
import com.alvator.mongodb.FindOptions
import io.circe._
import io.circe.parser._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonDateTime, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.and
import org.mongodb.scala.model.Sorts.ascending

import scala.concurrent.ExecutionContext

object WorkflowManager {

  val defaultJson: Json = {
    val EmptyString = Json.fromString("")
    Json.obj("database" -> EmptyString, "collection" -> EmptyString, "chainsetId" -> EmptyString)
  }

  /**
   * These lenses read and replace the top-level chainsetId and chainsetName string fields;
   * updateChainsetName uses both.
   */
  val ChainsetIdLens = JsonLens.root.chainsetId.string
  val ChainsetNameLens = JsonLens.root.chainsetName.string
}

class WorkflowManager(module: WorkflowModule)
  extends AuditedUUIDDocumentManager2 with LoggingHelper2 {

  import WorkflowManager._
  import DocumentManager2._

  implicit val exeCxt: ExecutionContext = Scheduler.global

  lazy val cltn = MongoHelper.workflowDB

  lazy val chainsetDB = MongoHelper.chainsetDB

  lazy val uniqueKey = "name"

  lazy val extension = ".workflow.json"

  lazy val csapi = Elixir.get[ChainSetAPI]

  val auditAppender = module.auditAppender

  val auditComponent = module.AuditComponent

  // strips the fields added by augmentation before a document is stored
  val UnAugmenter: Json => Json = {
    val actions = List(
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames")),
      Remove(JsonPath("workgroupNames"))
    )
    json => run(actions, json)
  }

  // Starts init when the manager is built without waiting for it; the resulting future is not
  // kept.
  init().runToFuture(Scheduler.global)

  override def get(user: User): Task[Json] = {
    // Applies URAugment3, then adds chainsetName when chainsetId is a BSON string found in the
    // map. For example, id "a" with the map a -> X gains chainsetName X, while an unknown id
    // leaves the document unchanged.
    def augment(info: UserRoleInfo2.Info, wgInfo: WorkgroupsAPI.Info, chainsets: Map[String, String], doc: Document) = {
      val doc1 = URAugment3(info, wgInfo, doc)
      (doc1.get[BsonString]("chainsetId") flatMap (id => chainsets.get(id.getValue))) match {
        case Some(name) => doc1.updated("chainsetName", name)
        case _ => doc1
      }
    }

    // A Left from the chainset lookup becomes an empty map, so listing still succeeds, just
    // without names. Only documents that have a name field are read, and any document whose JSON
    // fails to parse is dropped.
    getAllChainsetChoices(user).map(_.toOption.getOrElse(Map.empty)) flatMap ( chainsets =>
    URFilter2.accessFilterT(user) flatMap (filter =>
    UserRoleInfo2.load             flatMap (info =>
    WorkgroupsAPI.allInfo(user)    flatMap (wgInfo =>
      cltn.findO(and(filter, exists(uniqueKey)), FindOptions(sorts = Some(ascending(uniqueKey)))).toListL
        .map(reply => Json.fromValues(reply.flatMap(doc => parse(augment(info, wgInfo, chainsets, doc).toJson).toOption.map(FixWorkflow.doFix))))))))
  }

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] =
    // Stamps a created time from the module clock before the base add.
    super.add(user, key, doc.updated("created" -> BsonDateTime(module.clock.now())))

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    val fixed = FixWorkflow.doFix(json)
    for {
      u <- updateChainsetName(user, fixed)
      j <- super.save(user, u)
    } yield j
  }

  /**
   * Returns the JSON unchanged when chainsetId is absent or the lookup fails. Otherwise it sets
   * chainsetName to the matching name, or to an empty string for an unknown id, keeping the
   * original when replaceOption yields None.
   */
  def updateChainsetName(user: User, json: Json): Task[Json] =
    ChainsetIdLens.getOption(json).map { id =>
      getAllChainsetChoices(user).map {
        case Left(_) => json
        case Right(cs) =>
          ChainsetNameLens.replaceOption(cs.getOrElse(id, "")) (json).getOrElse(json)
      }
    }.getOrElse(Task.now(json))

  def getAllChainsetChoices(user: User): Task[Either[String, Map[String, String]]] =
    // Never yields Left itself; if ids repeat, the last name wins in the map.
    csapi.getChainsets(user).map(list => Right(list.map(cs => cs.id -> cs.name).toMap))

  def getChainsetChoices(user: User, brId: String): Task[Either[String, Map[String, String]]] =
    for {
      optwgs <- workflow.management.GetWorkgroups(user, brId)
      choice <- getChainsets(user, optwgs)
    } yield choice

  def getChainsetChoicesForWorkgroup(user: User, wgId: String): Task[Either[String, Map[String, String]]] =
    // An empty wgId becomes an empty workgroup set instead of a set holding a blank id.
    getChainsets(user, Some(Workgroups(if (wgId.isEmpty) Set.empty else Set(wgId))))

  def getChainsets(user: User, optwgs: Option[Workgroups]): Task[Either[String, Map[String, String]]] =
    optwgs match {
      case Some(wgs) =>
        csapi.getChainsetsForWorkgroups(user, wgs.values)
          .map(list => Right(list.map(cs => cs.id -> cs.name).toMap))
      // With no workgroups, the chainset API is not called and an empty map is returned.
      case None => Task.now(Right(Map.empty))
    }
}
