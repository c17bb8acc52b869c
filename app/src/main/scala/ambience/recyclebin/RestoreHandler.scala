/*
 * Serves a recycle bin over one MongoDB collection, where deleting an item means renaming its
 * unique-key field to that key plus "-deleted" and restoring means renaming it back. The class
 * builds routes that list, restore, permanently delete and empty binned items. Each route has an
 * admin variant, guarded by the admin privilege, that drops the owner restriction. Listing and
 * emptying select documents by the presence of the renamed field, while restore and delete select
 * by string _id through idFilter. A restore first bins any live item that holds the same key
 * value, then renames the requested item back, so the two never share the live key.
 */
package ambience
package recyclebin

import framework._
import gravity.GravityHelper.seg1
import module.UserDB.User

import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.AggregationBuilder
import com.alvator.gravity.Gravity.{BadRequestResponse, ForbiddenHandler, Handler}
import com.alvator.gravity.{GravitySystem, GravityResponse => Response, GravityRoute => Route}
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import org.mongodb.scala.bson.{BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.{Filters, Projections}
import org.mongodb.scala.model.Filters.{and, eq => mEQ}
import org.mongodb.scala.model.Updates.rename

import io.circe.Json
import monix.eval.Task

object RestoreHandler {
  val DeleteSuffix = "-deleted"

  /**
   * For uniqueKey "title", the field "title" becomes "title-deleted", which hides the item from
   * queries on "title".
   */
  def deleteAction(uniqueKey: String) = rename(uniqueKey, uniqueKey + DeleteSuffix)
  /**
   * Exact inverse of deleteAction: "title-deleted" goes back to "title".
   */
  def undeleteAction(uniqueKey: String) = rename(uniqueKey + DeleteSuffix, uniqueKey)
}

class RestoreHandler(mongoDB: MongoDB, val cltnName: String, val uniqueKey: String) extends LoggingHelper2 {
  import RestoreHandler._, UserRoleInfo2._

  /**
   * Lazy, so the collection handle is only looked up on first use.
   */
  lazy val cltn = new RichMongoCollection(mongoDB.database getCollection cltnName)

  def route(user: User): Handler = GravitySystem.fromRoutes(routes(user))

  /**
   * Every admin route wraps the same handler as its plain twin in withAdmin and passes true, which
   * removes the owner condition from the filter.
   */
  def routes(user: User): List[Route] = List(
    Route.path       ("data"                  )(           load(user, false         )),
    Route.path       ("data-admin"            )(withAdmin (user)(load(user, true)  )),
    Route.pathPrefix ("restore"               )(withSegId                 (doRestoreRoute(user, _, false))),
    Route.pathPrefix ("restore-admin"         )(withAdmin(user)(withSegId(doRestoreRoute(user, _, true)))),
    Route.pathPrefix ("delete"                )(withSegId                 (doPermanentDelete(user, _, false))),
    Route.pathPrefix ("delete-admin"          )(withAdmin(user)(withSegId(doPermanentDelete(user, _, true)))),
    Route.pathPrefix ("empty-recycle-bin"      )(emptyRecycleBin(user, false)),
    Route.pathPrefix ("empty-recycle-bin-admin")(withAdmin(user)(emptyRecycleBin(user, true)))
  )

  def withAdmin(user: User)(fn: Handler): Handler = {
    // access restricted to administrators
    if (user.privileges contains RecycleBinModule.AdminPrivilege) fn else ForbiddenHandler
  }

  /**
   * Hands the first path segment, for example the id in "restore/abc", to fn as a plain string.
   */
  def withSegId(fn: String => Handler): Handler = seg1(seg => fn(seg.value))

  /**
   * A Left from doRestore becomes a bad-request response carrying its message; a Right becomes a
   * text message chosen by restoreMessage.
   */
  def doRestoreRoute(user: User, id: String, admin: Boolean): Handler = _ => for {
    isIdExist <- doRestore(user, id, admin)
  } yield isIdExist.fold(BadRequestResponse(_), idExist => Response text restoreMessage(idExist))

  /**
   * The projection for listing, so only the binned key and the ownership and date fields are
   * returned.
   */
  def requiredFields = List(existingFieldName(), "owner", "access", "lastModified")

  def load(user: User, all: Boolean): Handler =
  _ => for {
    info <- UserRoleInfo2.load
    exists = Filters exists existingFieldName()
    // ownerFilter always yields Some here, so only all = true, from the admin route, lists every
    // user's binned items.
    filter = ownerFilter(user) match {
      case Some(owner) if ! all => and(exists, owner)
      case _                           => exists
    }
    options = FindOptions(projections = Some(Projections.include(requiredFields: _*)))
    // Each document is wrapped with the role info and rendered as JSON, and the results are joined
    // into one JSON array.
    docs <- cltn.findO(filter, options).toListL map (_ map fixId map fixNameDeleted)
  } yield Response json (docs.map(URAugment2(info, _).toJson)).mkString("[", ",\n", "]")

  def fixId(doc: Document) = doc

  def ownerFilter(user: User): Option[Bson] = Some(Filters eq("owner", BsonString(user.id)))

  def existingFieldName(): String = uniqueKey + DeleteSuffix

  /**
   * Copies the binned key value to "name-deleted" so listings show one field name whatever the
   * key. For example, {"title-deleted": "A"} gains "name-deleted": "A", while with uniqueKey
   * "name" the field already exists.
   */
  def fixNameDeleted(doc: Document) = if (uniqueKey != "name")
    doc.get[BsonString](uniqueKey + DeleteSuffix) match {
      case Some(s) => doc updated ("name-deleted", s)
      case None => doc
    }
  else doc

  def doRestore(user: User, id: String, admin: Boolean): Task[Either[String, Boolean]] = {
    log.info(s"doRestore by ${user.name} for $cltnName $id admin=$admin")

    for {
      toRestore   <- loadByStringId(user, id, admin)
      optName     <- Task(toRestore flatMap (_.get[BsonString](uniqueKey + DeleteSuffix)))
      // The binned key value is looked up among live items of any owner, to find one that would
      // clash on restore.
      optExistingId <- optName match {
        case Some(n) => idFromName(n.getValue)
        case None    => Task.now[Option[String]](None)
      }

      // The clashing live item is binned through idFilter, so only the caller's own item (or any
      // item with the admin flag) is moved; another user's item stops the restore.
      binned      <- optExistingId map (eid => cltn.updateOneT(idFilter(user, eid, admin), deleteAction(uniqueKey)) map (_.getMatchedCount > 0)) getOrElse Task.now(true)
      // The clashing item is binned before the rename, so both never hold the live key at once.
      // The rename filters on _id alone because loadByStringId has already applied the owner
      // check.
      _           <- if (toRestore.isDefined && binned) restoreById(id) else Task.unit
    } yield if (binned) Right(optExistingId.isDefined) else Left(s"Another user's item has this $uniqueKey")
  }

  def doPermanentDelete(user: User, id: String, admin: Boolean): Handler = _ => {
    log.info(s"doPermanentDelete by ${user.name} for $cltnName $id admin=$admin")
    // Replies with an empty response whether or not a document matched.
    permanentDeleteById(user, id, admin) as Response()
  }

  def loadByStringId(user: User, id: String, admin: Boolean): Task[Option[Document]] =
    cltn.findO(idFilter(user, id, admin)).firstOptionL

  /**
   * Only _id is projected, and idFromBson reads it as a BSON string.
   */
  def idFromName(name: String): Task[Option[String]] = cltn.
    findO(Filters eq(uniqueKey, BsonString(name)), FindOptions(projections = Some(Projections include "_id"))).
    firstOptionL map (_ flatMap idFromBson)

  def permanentDeleteById(user: User, id: String, admin: Boolean): Task[Unit] =
    cltn.deleteOneT(idFilter(user, id, admin)) map (_ => ())

  def restoreById(id: String): Task[Unit] =
    cltn.updateOneT(mEQ("_id", bsonId(id)), undeleteAction(uniqueKey)) map (_ => ())

  /**
   * Removes every binned document, only the caller's own unless admin is set.
   */
  def emptyRecycleBin(user: User, admin: Boolean): Handler = _ => {
    val exists = Filters exists existingFieldName()

    val filter = ownerFilter(user) match {
      case Some(owner) if ! admin => and(exists, owner)
      case _                      => exists
    }

    for {
      // Logging sits inside the Task, so it runs when the handler runs, not when it is built.
      _ <- Task { log info s"emptyRecycleBin(${user.name}, admin=$admin" }
      result <- cltn.deleteManyT(filter)
    } yield Response()
  }

  /**
   * The aggregation form of ownerFilter: a single $match stage on owner, or no stages when there
   * is no owner filter.
   */
  def ownerAggregation(user: User): List[Json] = ownerFilter(user) match {
    case Some(_) => List(
      AggregationBuilder.`match`(Json.obj("owner" -> Json.fromString(user.id)))
    )

    case None => Nil
  }

  /**
   * Matches the _id as a string; outside admin mode it also requires the document's owner to be
   * the caller.
   */
  def idFilter(user: User, id: String, admin: Boolean): Bson = {
    val idCheck = Filters eq("_id", bsonId(id))

    (if (admin) None else ownerFilter(user)) match {
      case Some(owner) => and(idCheck, owner)
      case None        => idCheck
    }
  }

  /**
   * The same rule for an ObjectId, with the owner condition built inline rather than through
   * ownerFilter.
   */
  def idFilter(user: User, id: BsonObjectId, admin: Boolean): Bson = {
    val idCheck = Filters eq("_id", id)
    val owner = Filters eq("owner", BsonString(user.id))

    if (admin) idCheck else and(idCheck, owner)
  }

  /**
   * Ids stay BSON strings, so they match only documents whose _id is stored as a string.
   */
  def bsonId(id: String): BsonValue = BsonString(id)

  def idFromBson(doc: Document): Option[String] = doc.get[BsonString]("_id").map(_.getValue)

  /**
   * idExist is true when a live item with the same key was binned, so the restore swapped the two
   * items.
   */
  def restoreMessage(idExist: Boolean) =
    if (idExist) "Current item and recycled contents swapped"
    else         "Restore complete"
}
