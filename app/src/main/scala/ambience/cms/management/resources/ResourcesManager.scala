/*
 * Stores, finds and deletes CMS resource documents in the Mongo collection "CMSResources", keyed
 * by a composite storeCategoryName built as store_category_name. Reads pass through a per-user
 * access filter from URFilter2 and require the composite key to exist. Owner-restricted writes and
 * deletes match the user's id. save adds the composite key and strips fields before delegating to
 * the parent manager, update rebuilds the key from the document's fields, and updateContent writes
 * bytes to the binary store before recording the returned content id. The add, delete and update
 * methods turn failures into a Left or a LogMessage value rather than a failed Task.
 */
package ambience
package cms
package management.resources

import ResourcesManager._
import ambience.api.BinaryStore.{ContentId, LocationId}
import ambience.cms.management.CMSManagementModule
import ambience.framework.UserRoleInfo2.load
import ambience.framework._
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{Error, ErrorEx, None => NoMesg}
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.JsonProcessor.{Remove, JsonPath, run}
import com.alvator.mongodb.FindOptions
import com.alvator.mongodb.RichMongoCollection
import com.alvator.mongodb.FindOptions.sorts
import io.circe.Json
import io.circe.parser.parse
import java.nio.charset.StandardCharsets
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.ObservableFuture
import org.mongodb.scala.bson.{BsonDateTime, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters.and
import org.mongodb.scala.model.Projections.include
import org.mongodb.scala.model.Sorts.ascending
import org.mongodb.scala.model.Updates.{set, combine}

class ResourcesManager(module: CMSManagementModule)
extends AuditedUUIDDocumentManager2 with LoggingHelper2 {
  /**
   * Supplies the lastModified timestamps in addWithUUID, update and updateContent; being lazy, the
   * lookup waits until the first use.
   */
  lazy val clock: com.alvator.arch.Clock = com.alvator.arch.Elixir.get[com.alvator.arch.Clock]
  implicit val exeCxt: Scheduler = Scheduler.global

  lazy val cltn = new RichMongoCollection(module.mongoDB.database.getCollection[Document]("CMSResources"))

  /**
   * Field name reused by the existence filters, the sort in getResourceStoreCategoryNames and the
   * match in permanentDelete.
   */
  def uniqueKey = "storeCategoryName"

  lazy val extension = ".cms-resource.json"

  val auditAppender = module.auditAppender
  val auditComponent = module.AuditComponent

  /**
   * Applied by save so that ownerName and access.roleNames from incoming JSON are not passed on to
   * be stored.
   */
  val UnAugmenter: Json => Json = run(List(
    Remove(JsonPath("ownerName")),
    Remove(JsonPath("access.roleNames"))
  ))(_)

  val UnAugmentContent: Json => Json = run(List(
    Remove(JsonPath("content"))
  ))(_)

  /**
   * Sets owner to the user's id and lastModified to now, then inserts; key is only logged. Any
   * insert failure becomes Left(ErrorExplanation) carrying the exception.
   */
  def addWithUUID(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    val ret = for {
      _        <- logInfo(s"inserting $key")
      finalDoc <- Task(doc.updated("owner" -> BsonString(user.id), "lastModified" -> BsonDateTime(clock.now)))
      _        <- cltn.insertOneT(finalDoc)
    } yield Right(finalDoc)
    ret.onErrorHandle(ex => Left(ErrorExplanation("Add failed", ex)))
  }

  def deleteAll(user: User, uuids: Set[String]): Task[Either[LogMessage, Unit]] = {
    // An empty uuids set gives an $in with no values, which matches no document.
    val in = Filters.in("_id", uuids.toSeq.map(uuid => BsonString(uuid)): _*)
    val ret = for {
      _ <- logInfo(s"deleting $uuids")
      // The owner filter leaves ids belonging to other users untouched without reporting it.
      _ <- cltn.deleteManyT(Filters.and(in, UUIDDocumentManager2.owner(user)))
    } yield Right(())

    // The exception is dropped here; only the fixed message is returned.
    ret.onErrorRecover { case _: Throwable => Left(Error("DeleteAll failed")) }
  }

   def deleteByStoreCategoryName(user: User, storeCategoryName: String): Task[Either[LogMessage, Unit]] = {
     val filter = Filters.eq("storeCategoryName", BsonString(storeCategoryName))
     val ret = for {
       _ <- logInfo(s"deleting $storeCategoryName")
       // Removes every document carrying this composite key that the user owns, not just the
       // first.
       _ <- cltn.deleteManyT(Filters.and(filter, UUIDDocumentManager2.owner(user)))
     } yield Right(())

     ret.onErrorRecover { case ex: Throwable => Left(ErrorEx("Delete failed", ex)) }
   }

  def permanentDelete(user: User, store: String, category: String, name: String): Task[Either[LogMessage, Unit]] = {
    // Builds the key the same way as where; deleteOne removes at most one matching document.
    val cn = Filters.eq(uniqueKey, BsonString(store+"_"+category+"_"+name))
    cltn.deleteOneT(and(cn, UUIDDocumentManager2.owner(user))).
      map(_ => Right(()): LogMessage Either Unit).
      onErrorRecover { case ex => Left(ErrorEx("Permanent Delete failed for:"+category+"_"+name, ex)) }
  }

  def getResourceStoreCategoryNames(user: User): Task[List[StoreCategoryName]] = for {
    filter <- URFilter2.getAccessFilter(user)
    // Only store, category and name are projected, sorted by the composite key.
    reply  <- cltn.findO(and(filter, DocumentManager2.exists(uniqueKey)),
                options = FindOptions(
                  projections = Some(include("store", "category", "name")),
                  sorts = Some(ascending(uniqueKey))
                )).toListL
    // Documents missing any of the three string fields are skipped; distinct then collapses
    // repeated triples.
    res    = reply.flatMap { doc => for {
        s <- doc.get[BsonString]("store").map(_.getValue)
        c <- doc.get[BsonString]("category").map(_.getValue)
        n <- doc.get[BsonString]("name").map(_.getValue)
      } yield StoreCategoryName(s, c, n)
    }.distinct
  } yield res

  def getById(user: User, id: ResourceId): Task[Option[Json]] = {
    val idFilter = Filters.eq("_id", BsonString(id.value))
    for {
      filter <- URFilter2.getAccessFilter(user)
      doc    <- cltn.findOneO(and(filter, DocumentManager2.exists(uniqueKey), idFilter)).firstOptionL
      // None covers three cases alike: no match, not accessible, or JSON that fails to parse.
      reply  = doc.flatMap(doc => parse(doc.toJson()).toOption)
    } yield reply
  }

  override def get(user: User): Task[Json] = for {
    info <- load
    filter <- URFilter2.getAccessFilter(user)
    reply <- cltn.findO(and(filter, DocumentManager2.exists(uniqueKey)),
               options = sorts(ascending("name"))
             ).toListL
    // Each document is augmented with the loaded role info, serialized, and the strings are joined
    // into one JSON array text before parsing; a parse failure logs and yields an empty array.
    res = parse(reply.map(doc => URAugment2(info, doc).toJson()).mkString("[", ",\n", "]")) match {
            case Left(err) => log.error(s"Error parsing BSON json output: $err"); Json.fromValues(Nil)
            case Right(json) => json
          }
  } yield res

  def getByUniqueKeys(user: User, keys: Set[String]): Task[List[Json]] = {
    val in = Filters.in(uniqueKey, keys.map(key => BsonString(key)).toList: _*)
    for {
      reply <- cltn.findO(and(DocumentManager2.exists(uniqueKey), in)).toListL.map(_.map(_.toJson()))
      // Each document is parsed on its own, so one bad document is dropped without losing the
      // others.
      res = reply.flatMap { j =>
        parse(j) match {
          case Left(err) => log.error(s"Error parsing BSON json output: $err"); None
          case Right(json) => Some(json)
        }
      }
    } yield res
  }

  // get list of resource objects (with metadata, excluding the content)
  // given a resource mime type
  def getByMimeType(user: User, mimeType: String): Task[Json] = {
    val mt   = Filters.eq("mimeType", BsonString(mimeType))
    // Sorted by name, matching the order used in get.
    val opts = FindOptions(projections = Some(include("category-name", "category", "name")), sorts = Some(ascending("name")))
    for {
      filter <- URFilter2.getAccessFilter(user)
      reply  <- cltn.findO(and(filter, DocumentManager2.exists(uniqueKey), mt), opts).toListL
      res = parse(reply.map(_.toJson()).mkString("[", ",\n", "]")) match {
              case Left(err) => log.error(s"Error parsing BSON json output: $err"); Json.fromValues(Nil)
              case Right(json) => json
            }
    } yield res
  }

  // get a resource complete with metadata including the content using the natural key of
  // store, category and name.
  def getByStoreCategoryName(store: String, category: String, name: String): Task[Option[Document]] =
    // Matches on the composite key alone via where; headOptionL yields the first match or None.
    cltn.findOneO(where(store, category, name)).headOptionL

  /**
   * The key is added first, then UnAugmenter strips fields, so the parent receives the keyed,
   * stripped JSON.
   */
  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = super.save(user, UnAugmenter(applyUniqueKey(json)))

  // save CMS resource content
  def updateContent(user: User, json: Json): Task[Either[LogMessage, ContentId]] = {
    // All four lenses must succeed; if any field is missing the whole JSON is reported in the
    // error.
    val res = for {
      id        <- Lenses._Id.getOption(json)
      cnt       <- Lenses.Content.getOption(json)
      store     <- Lenses.Store.getOption(json)
      contentId <- Lenses.ContentId.getOption(json)
    } yield (id, cnt, store, contentId)

    res match {
      case Some((id, cnt, store, contentId)) =>
        for {
          // The content is written to the binary store under the resource's store as location,
          // before the document is touched.
          cid <- BinaryStoreHelper.updateContent(LocationId(store), ContentId(contentId), cnt.getBytes(StandardCharsets.UTF_8))
          res <- cid match {
                   case Some(cid) =>
                     // The owner is matched directly by id; the update result is discarded, so
                     // Right(cid) is returned whether or not a document matched.
                     cltn.updateOneT(and(Filters.eq("_id", id), Filters.eq("owner", BsonString(user.id))),
                       combine(set("lastModified", BsonDateTime(clock.now())), set("contentId", BsonString(cid.value)))
                     ).map(_ => Right[LogMessage, ContentId](cid))
                      .onErrorHandle(ex => Left[LogMessage, ContentId](ErrorEx(s"updating resource $id with contentId:$cid", ex)))

                   case None => Task.now(Left[LogMessage, ContentId](Error(s"Problem updating resource $id")))
                 }
        } yield res

      case None  => Task.now(Left[LogMessage, ContentId](Error(s"Problem updating resource $json")))
    }
  }

  override def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    // All four must be present strings; otherwise the call ends with Error and nothing is written.
    val res = for {
      store <- doc.get[BsonString]("store").map(_.getValue)
      name  <- doc.get[BsonString]("name").map(_.getValue)
      descr <- doc.get[BsonString]("description").map(_.getValue)
      cat   <- doc.get[BsonString]("category").map(_.getValue)
    } yield (store, name, descr, cat)
    res match {
      case Some((store, name, desc, cat)) =>
        // The composite key is rebuilt from the new values, e.g. store "web", category "img", name
        // "logo" gives "web_img_logo".
        val changes = combine(set("lastModified", BsonDateTime(clock.now)),
          set("category", BsonString(cat)),
          set("name", BsonString(name)),
          set("description", BsonString(desc)),
          set("storeCategoryName", BsonString(store + "_" + cat + "_" + name)),
        )
        cltn.updateOneT(and(Filters.eq("_id", id), UUIDDocumentManager2.owner(user)), changes).
          map(_ => NoMesg).
          onErrorHandle[LogMessage] { ex => ErrorEx(s"updating resource $id $doc", ex) }

      case None => Task.now(Error(s"Problem updating resource $doc"))
    }
  }

  /**
   * Missing or non-string fields become empty strings, so {"store":"s","name":"n"} gets key
   * "s__n"; an existing key is replaced.
   */
  private def applyUniqueKey(json: Json): Json = {
    val store    = json.hcursor.downField("store").as[String].getOrElse("")
    val category = json.hcursor.downField("category").as[String].getOrElse("")
    val name     = json.hcursor.downField("name").as[String].getOrElse("")
    json.mapObject(_.add(uniqueKey, Json.fromString(s"${store}_${category}_$name")))
  }

  /**
   * Returns "Ok" when the key is free, "Overwrite" when the user already owns it, "NotAvailable"
   * when another owner does, and "Error" when any field is missing or not a string.
   */
  def validateStoreCategoryName(user: User, json: Json): Task[String] = {
    val vOpt = for {
      store    <- json.hcursor.downField("store").focus.flatMap(_.asString)
      category <- json.hcursor.downField("category").focus.flatMap(_.asString)
      name     <- json.hcursor.downField("name").focus.flatMap(_.asString)
    } yield (store, category, name)

    vOpt match {
      case Some((store, category, name)) =>
        cltn.findOneO(where(store, category, name)).headOptionL
          .map {
            case Some(doc) => if (user.id == doc.get[BsonString]("owner").map(_.getValue).getOrElse("")) "Overwrite" else "NotAvailable"
            case None      => "Ok"
          }

      case None => log.error(s"Json invalid validateCategoryAndName $json"); Task.now("Error")
    }
  }

  def getCategoryList(): Task[List[String]] =
    // Empty category strings are removed and the rest sorted; any failure prints the message and
    // yields Nil.
    Task.fromFuture(cltn.cltn.distinct[String]("category").toFuture()).map(_.filter(_.nonEmpty).sorted.toList).
      onErrorRecover { case ex => println("failed:"+ex.getMessage); Nil }

  /**
   * The single place that fixes the composite-key filter used by getByStoreCategoryName and
   * validateStoreCategoryName.
   */
  def where(store: String, category: String, name: String): Bson =
    Filters.eq("storeCategoryName", BsonString(s"${store}_${category}_$name"))
}

object ResourcesManager {
  final case class StoreCategoryName(store: String, category: String, name: String) {
    /**
     * A blank or whitespace-only category prints as store__name, e.g. ("s", " ", "n") gives
     * "s__n"; otherwise the three parts are joined by underscores.
     */
    override def toString() =
      if (category.trim.isEmpty)
        s"${store}__$name"
      else
        s"${store}_${category}_$name"
  }
}
