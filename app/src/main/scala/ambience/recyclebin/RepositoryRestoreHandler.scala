/*
 * Serves recycle-bin operations for documents that belong in the Repository collection: listing,
 * counting, restoring and emptying. The HTTP routes take a client-supplied JSON aggregation
 * pipeline and reject it if any stage reaches another collection. Otherwise they run it on the bin
 * collection, with an owner filter in front unless the admin route is used. A restore is one
 * EitherT chain over Monix Tasks: load the bin document, read its path, create missing parent
 * folders, then insert it into Repository or swap it with the file already there, and finally drop
 * it from the bin. The first Left ends the chain and becomes a bad-request response.
 */
package ambience.recyclebin

import ambience.module.UserDB.User
import ambience.gravity.GravityHelper._
import cats.data.EitherT
import com.alvator.arch.{LoggingHelper2, Path}
import com.alvator.coredata.AggregationBuilder
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute}
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import com.mongodb.client.result.{DeleteResult, InsertOneResult}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonDocument, BsonInt32, BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

object RepositoryRestoreHandler {

  /**
   * Result payload whose defaults give an empty alert, no new path and no close; json encodes it
   * through circe's derived encoder.
   */
  final case class ActionResult(alertType: String = "", message: String = "", optNewPath: Option[String] = None, close: Boolean = false) {
    def json: Json = this.asJson
  }
}

class RepositoryRestoreHandler(mongoDB: MongoDB, override val cltnName: String, override val uniqueKey: String)
  extends RestoreHandler(mongoDB, cltnName, uniqueKey) with LoggingHelper2 {

  /**
   * Lazy, so the Repository collection handle is fetched on first use rather than at construction.
   */
  lazy val repoCltn = new RichMongoCollection(mongoDB.database.getCollection("Repository"))

  val ReadOnly = BsonDocument("by" -> BsonString("*"), "write" -> BsonBoolean(false))
  /**
   * Shared success value, so the many Either[String, Unit] steps need not build a new Right each
   * time.
   */
  val RightUnit: Right[Nothing, Unit] = Right(())
  val TaskRightUnit: Task[Right[Nothing, Unit]] = Task.now(RightUnit)

  private val OtherCollectionStages = Set("$lookup", "$graphLookup", "$unionWith", "$out", "$merge")

  /**
   * Walks the whole JSON tree, not just top-level keys, so a stage hidden inside another stage is
   * still found. For example [{"$facet":{"x":[{"$lookup":{}}]}}] returns true through the object,
   * array and object branches. Scalars always return false.
   */
  private def usesOtherCollections(json: Json): Boolean =
    json.fold(
      false,
      _ => false,
      _ => false,
      _ => false,
      _.exists(usesOtherCollections),
      _.toList.exists { case (key, value) => OtherCollectionStages.contains(key) || usesOtherCollections(value) }
    )

  override def existingFieldName(): String = uniqueKey

  override def bsonId(id: String): BsonValue = BsonObjectId(id)

  override def routes(user: User): List[GravityRoute] =
    List(
      GravityRoute.path("count", withListJson(json => count(user, json, all = false))),
      GravityRoute.path("count-admin", withAdmin(user)(withListJson(json => count(user, json, all = true)))),
      GravityRoute.path("data", withListJson(json => load(user, json, all = false))),
      GravityRoute.path("data-admin", withAdmin(user)(withListJson(json => load(user, json, all = true))))
    ) ::: super.routes(user)

  /**
   * The request body must decode as a JSON array of stages; a non-array body or any stage touching
   * another collection gets a bad-request handler instead of fn.
   */
  def withListJson(fn: List[Json] => Gravity.Handler): Gravity.Handler =
    withJsonBody { json =>
      json.as[List[Json]] match {
        case Right(listJson) if listJson.exists(usesOtherCollections) =>
          log.error("withListJson: aggregation stage refers to another collection")
          Gravity.BadRequestHandler
        case Right(listJson) => fn(listJson)
        case Left(err) =>
          log.error(s"withListJson: $err")
          Gravity.BadRequestHandler
      }
    }

  override def doRestoreRoute(user: User, id: String, admin: Boolean): Gravity.Handler = _ =>
    doRestoreRepo(user, id, admin) map {
        case Left(err) => Gravity.BadRequestResponse(err)
        case Right(idExists) => GravityResponse.text(restoreMessage(idExists))
    }

  /**
   * Stage order matters: owner filter, then the derived name, then a projection to five fields,
   * and the client's stages last. Client stages therefore see only _id, name, path, ownerName and
   * lastModified. Results are rendered as a JSON array text.
   */
  def load(user: User, agg: List[Json], all: Boolean): Handler = _ => {
    val newNameFieldAgg = addNameFieldAgg()
    val projection = AggregationBuilder.project(List("_id", "name", "path", "ownerName", "lastModified"))
    val ownerAgg = if (all) Nil else ownerAggregation(user)
    val agg2 = ownerAgg ++ List(newNameFieldAgg, projection) ++ agg
    val bsonAgg = agg2.map(json => BsonDocument(json.noSpaces))
    cltn.aggregateO(bsonAgg: _*).toListL.map(_.map(_.toJson)) map {
      docs => GravityResponse.json(docs.mkString("[", ",\n", "]"))
    }
  }

  /**
   * The $group with _id null folds every remaining document into one count. When nothing matches,
   * the group emits no document, which gives the None branch and "0".
   */
  def count(user: User, agg: Seq[Json], all: Boolean): Handler = _ => {
    val fields = ("_id" -> Json.Null) :: ("count" -> AggregationBuilder.count) :: Nil
    val count = Json.fromFields(Seq("$group" -> Json.fromFields(fields)))
    val ownerAgg = if (all) Nil else ownerAggregation(user)
    val agg2 = ownerAgg ++ agg ++ Seq(count)
    val bsonAgg = agg2.map(json => BsonDocument(json.noSpaces))
    cltn.aggregateO(bsonAgg: _*).firstOptionL map {
      case Some(doc) =>
        println(doc)
        val total = doc.get[BsonInt32]("count").map(_.getValue).getOrElse(0)
        GravityResponse.text(total.toString)
      case None => GravityResponse.text("0")
    }
  }

  // Adds a "name" field holding the last segment of the document path
  def addNameFieldAgg(): Json = {
    // For a path "/a/b/report.txt" the split gives ["", "a", "b", "report.txt"], and index -1
    // picks "report.txt".
    val splitPath = Json.obj("$split" -> Json.fromValues(List(Json.fromString("$path"), Json.fromString("/"))))
    val fileName = Json.obj("$arrayElemAt" -> Json.fromValues(List(splitPath, Json.fromInt(-1))))
    AggregationBuilder.addField("name", fileName)
  }

  /**
   * The yielded Boolean is true when a Repository document already sat at the path, meaning the
   * restore replaced it rather than adding a new file.
   */
  def doRestoreRepo(user: User, id: String, admin: Boolean): Task[Either[String, Boolean]] = {
    log.info(s"doRestore REPO by ${user.name} for $cltnName $id admin=$admin")
    (for {
      toRestore <- EitherT(loadById(user, id, admin))
      path <- EitherT(getPath(toRestore))
      // Checked before any writes, because handleFile and swapDoc change what sits at this path.
      exists <- EitherT(existsInRepo(path))
      _ <- EitherT(ensureFolderExists(path.parent))
      _ <- EitherT(handleFile(toRestore, path))
      _ <- EitherT(removeDoc(id, exists))
    } yield exists).value
  }

  def loadById(user: User, id: String, admin: Boolean): Task[Either[String, Document]] =
    loadByStringId(user, id, admin) map (_.toRight(s"Document not found for id: $id"))

  /**
   * Any document at the path counts, whatever its type.
   */
  def existsInRepo(path: Path): Task[Either[String, Boolean]] =
    getRepoDocByPath(path).map { x => Right(x.isDefined) }

  // Creates any missing folders along the path, parents first
  def ensureFolderExists(path: Path): Task[Either[String, Unit]] = {
    // For a restore to /a/b/c.txt with /a a folder and /a/b absent, the None branch first recurses
    // on /a, which returns Right. It then creates /a/b. A file or other type anywhere on the way
    // gives a Left.
    getType(path).flatMap {
      case Some("file") => errorMsg(s"File exists at $path")
      case Some("folder") => TaskRightUnit
      case Some(x) => errorMsg(s"Object of type $x exists at $path")
      case None => ensureFolderExists(path.parent).flatMap {
        case Left(err) => errorMsg(err)
        case Right(_) => createFolder(path)
      }
    }
  }

  /**
   * Only an existing file may be replaced; an existing folder or any other type, including a
   * document with no type field, blocks the restore.
   */
  def handleFile(doc: Document, path: Path): Task[Either[String, Unit]] = {
    getRepoDocByPath(path) flatMap {
      case Some(repoDoc) => repoDoc.get[BsonString]("type").map(_.getValue) match {
        case Some("file") => swapDoc(repoDoc, doc)
        case Some("folder") => errorMsg(s"Folder exists at $path")
        case Some(typ) => errorMsg(s"Object of type $typ exists at $path")
        case None => errorMsg(s"Object of unknown type exists at $path")
      }
      case None => insertRepoDoc(newDoc(doc))
    }
  }

  // Moves the current repository document into the recycle bin and puts the recycled one back in its place
  def swapDoc(repoDoc: Document, rBinDoc: Document): Task[Either[String, Unit]] = {
    def deleteDoc(deleteFn: BsonObjectId => Task[Either[String, Unit]], doc: Document): Task[Either[String, Unit]] =
      doc.get[BsonObjectId]("_id") match {
        case Some(id) => deleteFn(id)
        case None => Task.now(Left("Could not found id"))
      }

    // Order: the displaced repository file goes into the bin first, then it leaves Repository,
    // then the recycled copy is inserted there and removed from the bin. The displaced copy takes
    // the recycled document's owner and ownerName, empty strings if absent.
    for {
      owner <- Task.now(rBinDoc.get[BsonString]("owner").getOrElse(BsonString("")))
      ownerName <- Task.now(rBinDoc.get[BsonString]("ownerName").getOrElse(BsonString("")))
      _ <- insertDoc(newDocWithOwner(repoDoc, owner, ownerName))
      _ <- deleteDoc(deleteRepoById, repoDoc)
      _ <- insertRepoDoc(newDoc(rBinDoc))
      res <- deleteDoc(deleteByObjId, rBinDoc)
    } yield res
  }

  /**
   * The deletion time is the current wall-clock time in milliseconds.
   */
  def newDocWithOwner(doc: Document, owner: BsonString, ownerName: BsonString): Document = {
    val document: Document = newDoc(doc)
    document.updated("owner" -> owner, "ownerName" -> ownerName, "deleted" -> BsonDateTime(System.currentTimeMillis()))
  }

  def newDoc(doc: Document): Document = {
     // Dropping _id lets the target collection assign a new one on insert. The other three fields
     // are bin-only bookkeeping.
     doc - "_id" - "owner" - "ownerName" - "deleted"
  }

  /**
   * When the path already existed, swapDoc has already deleted the bin document, so nothing is
   * left to remove here.
   */
  def removeDoc(id: String, existInRepoCltn: Boolean): Task[Either[String, Unit]] =
    if (!existInRepoCltn) deleteByObjId(BsonObjectId(id))
    else TaskRightUnit

  def deleteByObjId(id: BsonObjectId): Task[Either[String, Unit]] =
    cltn.deleteOneT(Filters.eq("_id", id)).map((_: DeleteResult) => RightUnit)

  def createFolder(path: Path): Task[Either[String, Unit]] = {
    // New folders start with an empty acl array.
    val doc = Document("path" -> BsonString(path.toString), "type" -> BsonString("folder"), "acl" -> BsonArray.fromIterable(Nil))
    insertRepoDoc(doc)
  }

  def getPath(doc: Document): Task[Either[String, Path]] =
    // The path comes from the field named by uniqueKey; a missing or non-string value gives a
    // Left.
    Task(doc.get[BsonString](s"$uniqueKey").map(x => Path(x.getValue)).toRight("Get Path failed"))

  def getType(path: Path): Task[Option[String]] =
    getRepoDocByPath(path) map (_.flatMap(_.get[BsonString]("type").map(_.getValue)))

  def getRepoDocByPath(path: Path): Task[Option[Document]] =
    // Matches the path string exactly and returns at most one document.
    repoCltn.findO(Filters.eq("path", BsonString(path.toString)), FindOptions(limit = Some(1))).firstOptionL

  def insertDoc(doc: Document): Task[Either[String, Unit]] =
    cltn.insertOneT(doc).map((_: InsertOneResult) => RightUnit)

  def insertRepoDoc(doc: Document): Task[Either[String, Unit]] =
    repoCltn.insertOneT(doc).map((_: InsertOneResult) => RightUnit)

  def deleteRepoById(id: BsonObjectId): Task[Either[String, Unit]] =
    repoCltn.deleteOneT(Filters.eq("_id", id)).map((_: DeleteResult) => RightUnit)

  override def emptyRecycleBin(user: User, admin: Boolean): Handler = _ => {
    // An empty filter makes deleteMany clear the whole bin collection for admins; other users only
    // lose documents whose owner is their id.
    val ownerFilter =
      if (admin) BsonDocument()
      else Filters.eq("owner", BsonString(user.id))

    for {
      _ <- Task(log.info(s"emptyRepository(${user.name}, admin=$admin"))
      _ <- cltn.deleteManyT(ownerFilter)
    } yield GravityResponse()
  }

  /**
   * Typed as Either[String, Unit] so it fits the same branches as the success steps it sits
   * beside.
   */
  def errorMsg(msg: String): Task[Either[String, Unit]] = Task.now(Left(msg))
}
