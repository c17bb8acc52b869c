/*
 * Manages banner documents: listing them for administration with role names attached, saving
 * edits, and picking the banners a user should see now. get builds a role-id-to-name map from the
 * roles collection and adds names to each banner. save reverses this by dropping roleNames and
 * trimming text fields. It also gives a new banner a random displayedId before handing it to the
 * parent save. getCurrentBanners narrows the active banners aimed at the user's roles, then
 * removes the ones the user has skipped. docsToJson turns any set of these documents into one JSON
 * array.
 */
package ambience.banner

import ambience.codex.UUIDDocumentManager.withId
import ambience.codex._
import ambience.framework.AdminCollections
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter.{And, Eq, Exists, Gt, In, Lte, Or, Size}
import com.alvator.codex.CodexFindOptions.{Ascending, Retain}
import com.alvator.codex.{CodexCollection, CodexFilter, CodexFindOptions}
import io.circe.parser.parse
import io.circe.{Json, JsonObject}
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson._
import org.bson.json.JsonWriterSettings

import java.util.UUID
import scala.jdk.CollectionConverters._

class BannerManager(val module: BannerModule) extends AuditedUUIDDocumentManager with LoggingHelper2 {

  implicit lazy val scheduler: Scheduler = Scheduler.global
  lazy val cltnT: Task[CodexCollection] = Collections.bannersT
  lazy val rolesT: Task[CodexCollection] = AdminCollections.rolesT
  lazy val uniqueKey: String = "displayedId"
  lazy val extension: String = ".banner.json"
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]
  val auditComponent: Component = module.AuditComponent
  val jsonWriterSettings: JsonWriterSettings = JsonWriterSettings.builder().build()

  // Starts init when the object is built and drops the returned Future, so the constructor does
  // not wait for it to finish.
  init().runToFuture(scheduler)

  override def get(user: User): Task[Json] = {
    val options: CodexFindOptions = CodexFindOptions.sorts(Ascending(uniqueKey))

    for {
      cltn <- cltnT
      roles <- rolesT
      roleDocs <- roles.findO().toListL
      roleMap <- Task(roleDocs.flatMap(rolePair).toMap)
      // Lists only documents that have a displayedId, in ascending displayedId order.
      reply <- cltn.findO(DocumentManager.exists(uniqueKey), options).toListL.map(all => docsToJson(all.map(augment(roleMap, _))))
    } yield reply
  }

  override protected def getEditFilter(user: User, uuid: BsonString): CodexFilter = withId(uuid)

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = json.asObject match {
    case Some(obj) => super.save(user, addDisplayId(unaugment(obj)).toJson)
    case None      => Task.now(Left(Error("JSON Object expected")))
  }

  // Drops the display-only role names and limits the text field lengths
  def unaugment(obj: JsonObject): JsonObject =
    (trim("title", 80) _).andThen(trim("message", 256) _)(obj.remove("roleNames"))

  /**
   * Cuts a string field to its first len characters: a 100-character title becomes its first 80. A
   * missing or non-string field leaves the object unchanged.
   */
  def trim(field: String, len: Int)(obj: JsonObject): JsonObject = obj(field).flatMap(_.asString) match {
    case Some(value) if value.length > len => obj.add(field, Json.fromString(value.take(len)))
    case _                                 => obj
  }

  /**
   * An existing displayedId is kept, so saving the same banner again does not change it.
   */
  def addDisplayId(obj: JsonObject): JsonObject = if (obj.contains("displayedId")) obj
  else obj.add("displayedId", Json.fromString(UUID.randomUUID.toString))

  /**
   * A banner with no dismissible field counts as dismissible, because forall on a missing value is
   * true.
   */
  def getCurrentBanners(user: User): Task[Json] = {
    for {
      all <- getAllCurrentBanners(user)
      skip <- BannerStatus.getSkipBanners(user)
      // A banner is hidden when its _id is among the user's skip list, unless it is not dismissible.
      current <- Task(all.filterNot(doc => skip.contains(doc.apply[BsonString]("_id")) && doc.get[BsonBoolean]("dismissible").forall(_.getValue)))
    } yield docsToJson(current)
  }

  def getAllCurrentBanners(user: User): Task[List[Document]] = {

    // Only enabled roles count. A user with none matches only banners whose roles list is empty.
    val roleIds: List[BsonObjectId] = user.roles.filter(_.enabled).map(_.id).map(BsonObjectId(_)).toList
    // A banner is current from tsRange.from inclusive up to tsRange.to exclusive.
    val now = BsonDateTime(System.currentTimeMillis)

    // Enabled banners within their time range, aimed at one of the user's roles or at everyone
    val filter: And = And(
      Exists("displayedId"),
      Eq("enabled", BsonBoolean(true)),
      Lte("tsRange.from", now),
      Gt("tsRange.to", now),
      Or(In("roles", roleIds.toSet), Size("roles", 0))
    )

    val option: CodexFindOptions = CodexFindOptions.projections(Retain("_id", "title", "message", "color", "textColor", "dismissible"))

    cltnT.flatMap(_.findO(filter, option).toListL)
  }

  /**
   * Documents are written as JSON text, joined into an array and parsed once. On a parse error
   * this logs it and returns an empty array instead of failing the Task.
   */
  def docsToJson(docs: Seq[Document]): Json = parse(docs.map(_.toJson(jsonWriterSettings)).mkString("[", ",", "]")) match {
    case Left(err) =>
      log.error(s"Error parsing BSON json output: $err")
      Json.fromValues(Nil)
    case Right(json) => json
  }

  /**
   * Roles lacking an ObjectId _id or a string name are left out of the map.
   */
  private def rolePair(doc: Document): Option[(BsonValue, String)] = for {
    id <- doc.get[BsonObjectId]("_id")
    name <- doc.get[BsonString]("name").map(_.getValue)
  } yield (id, name)

  // Adds the sorted names of the banner's roles; banners without roles get an empty role list
  private def augment(roleMap: Map[BsonValue, String], doc: Document): Document = doc.get[BsonArray]("roles") match {
    case Some(roleArray) =>
      // Role ids missing from the map are dropped, and names are sorted. For example, ids for
      // "ops" and "admin" give "admin, ops".
      val roleNames: String = roleArray.getValues.asScala.flatMap(key => roleMap.get(key)).sorted.mkString(", ")
      doc.updated("roleNames" -> BsonString(roleNames))
    // Covers a missing or non-array roles field by setting it to an empty array.
    case _ => doc.updated("roles" -> BsonArray())
  }
}
