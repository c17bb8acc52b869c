/*
 * Stores upload/download file records in the MongoDB collection "UploadDownloadFile" and
 * identifies each one by a derived "category_name" value built as category + "_" + name. Reads go
 * through get, which combines the user's access filter with role info, sorts by name and returns
 * one circe JSON array. Writes pass through save, which rewrites the JSON before the parent save,
 * or through update, which merges selected fields into the stored document and replaces it only
 * where the caller is owner. The same key format is rebuilt by applyUniqueKey, where and
 * permanentDelete, so all three must stay in step.
 */
package ambience
package ud

import framework._
import module.UserDB.User

import Util._
import com.alvator.arch.LogMessage.{Error, ErrorEx}

import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.coredata.JsonProcessor
import com.alvator.json.JsonLens
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.ObservableFuture
import org.mongodb.scala.bson.{BsonDateTime, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Sorts}
import scala.concurrent.ExecutionContext

trait UDManager extends UUIDDocumentManager2 with LoggingHelper2 {
  implicit val exeCxt: ExecutionContext = monix.execution.Scheduler.global
  def uniqueKey : String = "category_name"
  def extension : String = ""
  lazy val mongoDB = Elixir.get[MongoDB]
  lazy val cltn = {
    new RichMongoCollection(mongoDB.database.getCollection("UploadDownloadFile"))
  }

  // Runs at construction, so it forces the lazy mongoDB and cltn values when an instance is
  // created rather than on the first query.
  DocumentManager2.setupUniqueColumn(cltn, uniqueKey)

  override def get(user: User) = for {
    filter <- URFilter2.getAccessFilter(user)
    info <- UserRoleInfo2.load
    reply <- cltn.findO(Filters.and(filter, DocumentManager2.exists(uniqueKey)), FindOptions.sorts(Sorts.ascending("name"))).toListL
    res = {
      val map = reply.map(doc => URAugment2(info, doc).toJson)
      // An empty result joins to "[]", which parses to an empty array; a parse failure is logged
      // and also yields an empty array.
      val bsonStr =  (map).mkString("[",",\n","]")
      import io.circe.parser
      parser.parse(bsonStr) match {
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          io.circe.Json.fromValues(Nil)
        case Right(json) =>
          json
      }
    }

  } yield res

  import io.circe.Json

  override def save(user: User, json: Json) =  {
    // Roles are converted first, then the key is added, so the key is present whatever the roles
    // field held.
    val updatedFun = applyAccess _ andThen applyUniqueKey
    super.save(user, updatedFun(json))
  }

  private def applyAccess(json: Json): Json = {
    // Only a string "roles" triggers the rewrite, e.g. {"roles":"admin editor"} becomes
    // {"access":{"roles":["admin","editor"]}}; otherwise the JSON is returned untouched.
    if (JsonLens.root.selectDynamic("roles").string.getOption(json).isEmpty) json
    else json.mapObject(_.add("access", access(json)).remove("roles"))
  }
  private def access(json: Json) = {
    val rolesString = json.hcursor.downField("roles").as[String].getOrElse("").trim
    // Splits on single spaces, so "a  b" yields an empty role between them; a blank string gives
    // an empty list.
    val roleList = if(rolesString.nonEmpty) rolesString.split(" ").toList else Nil
    Json.fromFields(List("roles" -> Json.fromValues(roleList.map(Json.fromString))))
  }

  private def applyUniqueKey(json: Json): Json = {
    val category  = json.hcursor.downField("category").as[String].getOrElse("")
    val name = json.hcursor.downField("name").as[String].getOrElse("")

    // Missing fields count as "", so category "docs" with no name gives "docs_".
    json.mapObject(_.add(uniqueKey, Json.fromString(s"${category}_$name")))
  }

  override def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    load(id.getValue).flatMap {

      // A missing document stops here with an Error and no write.
      case Left(msg) => Task.now(Error(msg))
      case Right(oldlDoc) =>
        log.info(s"updating ${key}")
        val updatdDoc: Document = updateDocument(oldlDoc, doc)
        update2(user,id,key, updatdDoc)
    }
  }

  def update2(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    log.info(s"updating ${key}")
    // The owner filter means another user's request matches nothing, and the replace result is
    // discarded, so that case also yields LogMessage.None.
    val x: Task[LogMessage] = cltn.replaceOneT(Filters.and(UUIDDocumentManager2.withId(id), UUIDDocumentManager2.owner(user)), doc).map {_ =>
      LogMessage.None
    } onErrorRecover  {
      case ex =>
        println(s"failed:${ex.getMessage}")
        ErrorEx("Update failed", ex)
    }

    x

  }

  def updateDocument(oldlDoc: Document, newDoc :Document): Document = {
    println("update document called")

    // Keeps every other stored field of the old document, refreshes lastModified and copies only
    // these fields from the new one, passing name through safeString.
    oldlDoc.updated(
      "lastModified"  -> BsonDateTime(now())
      ,uniqueKey        -> newDoc.get[BsonValue](uniqueKey)
      ,"name"         -> newDoc.get[BsonString]("name").map(_.getValue).map(safeString)
      ,"description"  -> newDoc.get[BsonValue]("description")
      ,"category"     -> newDoc.get[BsonValue]("category")
      ,"access"       -> newDoc.get[BsonValue]("access")
    )

  }

  def load(id: String): Task[Either[String,Document]] = {
    log.info("Loading File id:" +id)
    cltn.findOneO(where(id)).headOptionL.map {
      case None => Left("Document not found with id:" + id)
      case Some(doc) => Right(doc)
    }
  }

  def permanentDelete(user: User, category: String, name: String): Task[Either[LogMessage, Unit]] = {
    // Builds the key the same way as applyUniqueKey; the owner filter limits deletion to the
    // caller's own record.
    val cn: Bson = Filters.eq(uniqueKey, BsonString(category + "_" + name))
    cltn.deleteOneT(Filters.and(cn, UUIDDocumentManager2.owner(user))).map {_ =>
      Right(())
    }.onErrorRecover{
      case ex =>
          Left(ErrorEx(s"Permanent Delete failed for:${category}_$name", ex))
    }
  }

  def exists(uniqueKey: String) = Filters.exists(uniqueKey)

  /**
   * Yields "Error" when category or name is absent or not a string, "Ok" when no record has that
   * key, "Overwrite" when the caller owns it, and "NotAvailable" otherwise.
   */
  def validateCategoryAndName(user: User, json: Json): Task[String] = {
    val vOpt = for {
      category <- json.hcursor.downField("category").focus.flatMap(_.asString)
      name <- json.hcursor.downField("name").focus.flatMap(_.asString).map(safeString)
    } yield {
        (category, name)
      }

    vOpt match {
      case Some((category, name)) =>
        getByCategoryName(category, name).map{
          case Some(doc) => if (user.id == doc.get[BsonString]("owner").map(_.getValue).getOrElse("")) "Overwrite" else "NotAvailable"
          case None => "Ok"
        }
      case _ =>
        log.error("Json invalid validateCategoryAndName " + json)
        Task.now("Error")

    }
  }

  def getByCategoryName(category: String, name: String): Task[Option[Document]] = {
    cltn.findOneO(where(category, name)).headOptionL
  }

  def getCategoryList(): Task[List[String]] = {

    (for {
      // Empty category strings are dropped after sorting, and any failure yields an empty list.
      seq <- Task.fromFuture(cltn.cltn.distinct[String]("category").toFuture)
    } yield seq.sorted.filter(_.nonEmpty).toList ) onErrorRecover {
      case ex =>
        println(s"failed:${ex.getMessage}")
        Nil
    }
  }



  def where(category: String, name: String): Bson = {
    org.mongodb.scala.model.Filters.eq("category_name", BsonString(category + "_" + name))
  }
  def where(id: String): Bson = {
    org.mongodb.scala.model.Filters.eq("_id", BsonString(id))
  }
  import JsonProcessor._
  /**
   * Partially applied, so it is a JSON-to-JSON function that removes the ownerName and roleList
   * paths.
   */
  val UnAugmenter = JsonProcessor.run(List(Remove(JsonPath("ownerName")),Remove(JsonPath("roleList")))) _

}
