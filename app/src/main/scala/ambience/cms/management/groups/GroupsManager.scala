/*
 * Manages CMS group documents in the "CMSGroups" MongoDB collection, building on an audited UUID
 * document manager base. Reads keep only documents that have a "name" field, and most also apply
 * the user's access filter from URFilter2. Listing methods add role information to each document
 * with URAugment2 and join the results into one JSON array. save removes those added fields again
 * with UnAugmenter before handing the JSON to the base save. Deletes, inserts and start page
 * clearing log first, then run the Mongo call, and turn failures into LogMessage values instead of
 * failed tasks.
 */
package ambience.cms.management.groups

import ambience.cms.Lenses.StartPage
import ambience.cms.management.CMSManagementModule
import ambience.cms.GroupId
import ambience.framework.UUIDDocumentManager2.owner
import ambience.framework.{
  AuditedUUIDDocumentManager2,
  DocumentManager2,
  ErrorExplanation,
  URAugment2,
  URFilter2,
  UserRoleInfo2
}
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{Error, Warn}
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32, BsonString, BsonValue}
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.Sorts.ascending
import org.mongodb.scala.model.{Filters, Projections, Sorts, Updates}

class GroupsManager(private val module: CMSManagementModule)
    extends AuditedUUIDDocumentManager2 with LoggingHelper2 {
  /**
   * Resolved on first use and used only for the lastModified stamp in addWithUUID; clearStartPage
   * reads the system clock instead.
   */
  lazy val clock: com.alvator.arch.Clock = com.alvator.arch.Elixir.get[com.alvator.arch.Clock]

  override implicit val exeCxt: Scheduler = Scheduler.global
  val auditAppender: AuditAppender        = module.auditAppender
  val auditComponent: Component           = module.AuditComponent

  // strips the fields added when augmenting a group before it is stored
  val UnAugmenter: Json => Json = {
    // Both removals are applied in order and leave all other fields, e.g.
    // {"name":"a","ownerName":"x"} becomes {"name":"a"}.
    val actions = List(Remove(JsonPath("ownerName")), Remove(JsonPath("access.roleNames")))
    json => JsonProcessor.run(actions, json)
  }

  lazy val cltn = new RichMongoCollection(module.mongoDB.database.getCollection("CMSGroups"))

  lazy val pagesCltn = new RichMongoCollection(module.mongoDB.database.getCollection("CMSPages"))

  lazy val i18NCltn = new RichMongoCollection(module.mongoDB.database.getCollection("I18N"))

  /**
   * Passed to DocumentManager2.exists in the reads, so documents lacking a "name" field are never
   * returned.
   */
  lazy val uniqueKey = "name"
  lazy val extension = ".cms-group.json"

  /**
   * Matches only the given ids that the user also owns, so ids of other users' groups are skipped
   * without any error; an empty set matches nothing. Any exception becomes Left(Error) rather than
   * a failed task.
   */
  def deleteAll(user: User, uuids: Set[String]): Task[Either[LogMessage, Unit]] = {
    val in = Filters.in("_id", uuids.toSeq.map(BsonString(_)): _*)
    val ret = for {
      _ <- logInfo("deleting " + uuids)
      _ <- cltn.deleteManyT(and(in, owner(user))) //todo currently only owner of group can delete
    } yield Right((): Unit)

    ret.onErrorRecover { case _: Throwable => Left(Error("DeleteAll failed")) }
  }

  /**
   * Asks the pages manager for the user's pages in this group and calls the base delete only when
   * that list is empty; otherwise it returns a warning and the collection is not touched.
   */
  def safeDelete(user: User, uuid: String): Task[LogMessage] = {
    module.pagesManager.getByGroup(user, GroupId(uuid)).flatMap { ps =>
      if (ps.isEmpty) super.delete(user, uuid)
      else Task.now(Warn("Delete group failed. Pages found for group."))
    }
  }

  /**
   * The key is only logged. The owner and lastModified values overwrite any that the incoming
   * document already had, and the stamped document is what gets inserted and returned.
   */
  protected[this] def addWithUUID(
      user: User,
      key: BsonValue,
      doc: Document
  ): Task[Either[LogMessage, Document]] = {
    val ret = for {
      _ <- logInfo("inserting " + key)
      finalDoc <- Task(
        doc.updated("owner" -> BsonString(user.id), "lastModified" -> BsonDateTime(clock.now))
      )
      _ <- cltn.insertOneT(finalDoc)
    } yield Right(finalDoc)

    ret.onErrorHandle(ex => Left(ErrorExplanation("Add failed", ex)))
  }

  /**
   * Has no access filter. A stored document whose JSON text fails to parse yields None, the same
   * as a missing id.
   */
  def getById(id: GroupId): Task[Option[Json]] = {
    val idFilter = Filters.eq("_id", BsonString(id.value))
    cltn.findOneO(and(DocumentManager2.exists(uniqueKey), idFilter)).firstOptionL map {
      _.flatMap(doc => parse(doc.toJson()).toOption)
    }
  }

  /**
   * The same lookup as the unfiltered overload, restricted to groups the user may access.
   */
  def getById(user: User, id: GroupId): Task[Option[Json]] = {
    val idFilter = Filters.eq("_id", BsonString(id.value))
    URFilter2.getAccessFilter(user).flatMap { filter =>
      cltn.findOneO(and(filter, DocumentManager2.exists(uniqueKey), idFilter)).firstOptionL map {
        _.flatMap(doc => parse(doc.toJson()).toOption)
      }
    }
  }

  /**
   * Takes the first accessible group whose startPage equals oldStartPage, rewrites that field
   * through the StartPage lens and saves it. A save error is returned as its message, and success
   * or no matching group both give LogMessage.None.
   */
  def updateStartPage(user: User, oldStartPage: String, newStartPage: String): Task[LogMessage] = {
    getByStartPage(user, oldStartPage).flatMap {
      case Some(group) =>
        save(user, StartPage.replace(newStartPage)(group)) map {
          case Left(msg) => msg
          case Right(_)  => LogMessage.None
        }
      case None => Task(LogMessage.None)
    }
  }

  def getByStartPage(user: User, startPage: String): Task[Option[Json]] = {
    val startPageFilter = Filters.eq("startPage", BsonString(startPage))
    URFilter2.getAccessFilter(user).flatMap { filter =>
      cltn
        .findOneO(and(filter, DocumentManager2.exists(uniqueKey), startPageFilter))
        .firstOptionL map {
        _.flatMap(doc => parse(doc.toJson()).toOption)
      }
    }
  }

  /**
   * Returns every named group sorted by name, with no access filter. Each augmented document is
   * rendered to text and the pieces are parsed as one array; if parsing fails the error is logged
   * and an empty array is returned.
   */
  def get: Task[Json] = {
    for {
      info <- UserRoleInfo2.load
      res <- cltn
        .findO(and(DocumentManager2.exists(uniqueKey)), FindOptions.sorts(ascending("name")))
        .toListL
        .map { reply =>
          parse(
            reply.map(doc => URAugment2(info, doc).toJson()).mkString("[", ",\n", "]")
          ) match {
            case Left(err) =>
              log.error("Error parsing BSON json output: " + err)
              Json.fromValues(Nil)
            case Right(json) => json
          }
        }
    } yield res
  }

  /**
   * Reads only the name field of the I18N documents; documents without a string name are dropped,
   * and repeated names appear once, in ascending order.
   */
  def getI18NCategories: Task[Json] = {
    i18NCltn
      .findO(
        and(DocumentManager2.exists(uniqueKey)),
        FindOptions(Some(Projections.include("name")), Some(Sorts.ascending("name")))
      )
      .toListL
      .map(docs =>
        Json.fromValues(
          docs
            .flatMap(doc => doc.get[BsonString]("name").map(_.getValue))
            .distinct
            .map(Json.fromString)
        )
      )
  }

  /**
   * Matches on both id and current start page, so a group whose start page is no longer pageName
   * is left unchanged. Failures are returned as an ErrorExplanation.
   */
  def clearStartPage(id: String, pageName: String): Task[LogMessage] = {
    val filter = and(Filters.eq("_id", BsonString(id)), Filters.eq("startPage", BsonString(pageName)))
    val updates: Bson = Updates.combine(
      Updates.set("startPage", ""),
      Updates.set("lastModified", BsonDateTime(System.currentTimeMillis()))
    )
    val ret = for {
      _ <- logInfo("clearing group =" + GroupId(id) + " start page")
      _ <- cltn.updateManyT(filter, updates)
    } yield LogMessage.None

    ret.onErrorHandle { ex =>
      ErrorExplanation("clearing group =" + GroupId(id) + " start page failed", ex)
    }
  }

  /**
   * Same output shape as get, limited to the groups the user may access.
   */
  def get(user: User): Task[Json] = {
    for {
      filter   <- URFilter2.getAccessFilter(user)
      info     <- UserRoleInfo2.load
      pagesMap <- getPagesMap(user)
      res <- cltn
        .findO(and(filter, DocumentManager2.exists(uniqueKey)), FindOptions.sorts(ascending("name")))
        .toListL
        .map { reply =>
          parse(
            reply.map(doc => URAugment2(info, doc).toJson()).mkString("[", ",\n", "]")
          ) match {
            case Left(err) =>
              log.error("Error parsing BSON json output: " + err)
              Json.fromValues(Nil)
            case Right(json) => json
          }
        }
    } yield res
  }

  /**
   * Selects by the stored owner field equal to user.id instead of the access filter.
   */
  def getByOwner(user: User): Task[Json] =
    for {
      info <- UserRoleInfo2.load
      res <- cltn
        .findO(
          and(Filters.eq("owner", BsonString(user.id)), DocumentManager2.exists(uniqueKey)),
          FindOptions.sorts(ascending("name"))
        )
        .toListL
        .map { reply =>
          parse(
            reply.map(doc => URAugment2(info, doc).toJson()).mkString("[", ",\n", "]")
          ) match {
            case Left(err) =>
              log.error("Error parsing BSON json output: " + err)
              Json.fromValues(Nil)
            case Right(json) => json
          }
        }
    } yield res

  /**
   * Maps group id to name for accessible groups. A document whose _id or name is not a string is
   * skipped, and keys stay unique because _id is unique.
   */
  def getGroupMap(user: User): Task[Map[String, String]] =
    for {
      filter <- URFilter2.accessFilterT(user)
      res <- cltn
        .findO(
          and(filter, DocumentManager2.exists(uniqueKey)),
          FindOptions(Some(Projections.include("_id", "name")))
        )
        .toListL
        .map(_.flatMap { doc =>
          for {
            id   <- doc.get[BsonString]("_id").map(_.getValue)
            name <- doc.get[BsonString]("name").map(_.getValue)
          } yield (id, name)
        })
    } yield res.toMap

  //TODO remove code duplication with getGroupMap
  def getGroupNames(user: User): Task[List[String]] =
    for {
      filter <- URFilter2.getAccessFilter(user)
      res <- cltn
        .findO(
          and(filter, DocumentManager2.exists(uniqueKey)),
          FindOptions(Some(Projections.include("name")), Some(Sorts.ascending("name")))
        )
        .toListL
        .map(
          _.flatMap { doc =>
            doc.get[BsonString]("name").map(_.getValue)
          }.distinct
        )
    } yield res

  /**
   * Maps page id to "name-vN" built from contentVersion, e.g. name "home" with contentVersion 3
   * gives "home-v3". A page without a string _id, a string name or an Int32 contentVersion is
   * skipped.
   */
  def getPagesMap(user: User): Task[Map[String, String]] = {
    URFilter2.getAccessFilter(user).flatMap { filter =>
      pagesCltn
        .findO(
          and(filter, DocumentManager2.exists("uniqueKey")),
          FindOptions(
            Some(Projections.include("_id", "name", "contentVersion")),
            Some(Sorts.ascending("name"))
          )
        )
        .toListL
        .map { reply =>
          reply.flatMap { doc =>
            for {
              id   <- doc.get[BsonString]("_id")
              name <- doc.get[BsonString]("name")
              cv   <- doc.get[BsonInt32]("contentVersion")
            } yield id.getValue -> (name.getValue + "-v" + cv.getValue)
          }.toMap
        }
    }
  }

  /**
   * Removing the fields added by augmentation lets JSON returned by the listing methods be saved
   * back as it is.
   */
  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] =
    super.save(user, UnAugmenter(json))

}
