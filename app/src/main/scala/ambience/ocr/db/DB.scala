/*
 * Persists OCR workflow state documents in a MongoDB collection named by the host context, mapping
 * every driver failure to a Left holding the exception message. add stamps a new state with its
 * ids, owner and creation time; get, loadOCRState and loadDoc read it back; replace and the delete
 * methods update or remove it. loadDoc also deletes a stored state whose group or language no
 * longer matches the caller. cleanCollection uses the createdAt stamp written by add, compared
 * against expireAfter, to find expired states and release their resources.
 */
package ambience.ocr.db

import ambience.ocr.OCRInfo
import ambience.ocr.Lenses.{ImageId => _, PageIdx => _, UploadId => _, I18NLanguage => _, _}
import ambience.ocr.Util._
import ambience.ocr.DeleteHelper._
import ambience.ocr.host.OCRHostContext
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.coredata.JsonProcessor.{run, Add}
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters._
import io.circe.Json

object DB extends LoggingHelper2 {
  /**
   * Resolved from the Elixir registry on first use, not when the object is initialised.
   */
  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]

  /**
   * A new wrapper is built on each call, so different contexts may address different collections.
   */
  def getCollection(cxt: OCRHostContext): RichMongoCollection =
    new RichMongoCollection(mongoDB.database.getCollection(cxt.collectionName))

  /**
   * Unlike get, a missing document is a Left here, and the found document is converted to Json.
   */
  def loadOCRState(cxt: OCRHostContext, id: String): Task[Either[String, Json]] =
    getCollection(cxt)
      .findOneO(Filters.eq("_id", BsonString(id))).firstOptionL
      .map {
        case Some(doc) ⇒ docToJson(doc)
        case None      ⇒ Left(s"No document found with id=$id")
      }.onErrorRecover { case ex: Throwable ⇒ {
        Left(ex.getMessage)
      } }

  // A stored state from another group or language is discarded and reported as absent
  def loadDoc(cxt: OCRHostContext, info: OCRInfo): Task[Either[String, Option[Document]]] =

    get(cxt, info.instanceId).flatMap {
      case Left(msg)        ⇒ Task.now(Left(msg))
      case Right(None)      ⇒ Task.now(Right(None))
      case Right(Some(doc)) ⇒ {
        val group = doc.get[BsonString]("group").map(_.getValue).getOrElse("")
        val lang  = doc.get[BsonString]("i18nLanguage").map(_.getValue).getOrElse("")

        // The outcome of delete is not inspected: Right(None) is returned whether or not the
        // removal succeeded.
        if ((group != info.group) || (lang != cxt.lang.value)) {
          log.info(s"OCR State found with different group=$group preview=${cxt.isPreview}. Deleting id=${info.instanceId}")
          for {_ ← delete(cxt, info.instanceId)}
          yield Right(None)
        } else
          Task.now(Right(Some(doc)))
      }
    }

  def add(cxt: OCRHostContext, ocrInfo: OCRInfo, json: Json): Task[Either[String, Json]] = {

    // Adds the identifying fields to the caller's state; croppedImageIds always starts as an empty
    // array.
    val json2 = run(List(
      Add(None, "_id", Json.fromString(ocrInfo.instanceId)), Add(None, "workflowId", Json.fromString(ocrInfo.workflow)),
      Add(None, "group", Json.fromString(ocrInfo.group)),  Add(None, "user", Json.fromString(cxt.user.id)),
      Add(None, "createdAt", timestamp()), Add(None, "croppedImageIds", Json.fromValues(Nil))
    ))(json)

    // createdAt is in extended JSON form, so parsing stores it as a BSON date that the lt filter
    // in cleanCollection can compare.
    val doc = Document(json2.noSpaces)

    // The caller receives the enriched json2, not the input json.
    getCollection(cxt).insertOneT(doc).map(_ ⇒ Right(json2))
      .onErrorRecover { case ex: Throwable ⇒ Left(ex.getMessage) }
  }

  def replace(cxt: OCRHostContext, id: String, json: Json): Task[Either[String, Json]] = {
    val doc = Document(json.noSpaces)

    // The whole document is swapped, so json must already carry _id, group and every other field
    // readers rely on.
    getCollection(cxt).replaceOneT(Filters.eq("_id", BsonString(id)), doc) map { _ ⇒ Right(json) } onErrorRecover {
      case ex: Throwable ⇒ Left(ex.getMessage)
    }
  }

  def get(cxt: OCRHostContext, id: String): Task[Either[String, Option[Document]]] =
    getCollection(cxt)
      .findOneO(Filters.eq("_id", BsonString(id))).firstOptionL
      .map {
        case Some(doc) ⇒ Right(Some(doc))
        case None      ⇒ Right(None)
      }.onErrorRecover { case ex: Throwable ⇒ {
        Left(ex.getMessage)
      } }

  def delete(cxt: OCRHostContext,id: String): Task[Either[String, Unit]] =
    // Removing an id that matches nothing still yields Right(()).
    getCollection(cxt).deleteOneT(Filters.eq("_id", BsonString(id))) map { _ ⇒ Right(()) } onErrorRecover {
      case ex: Throwable ⇒ Left(ex.getMessage)
    }

  def deleteAll(cxt: OCRHostContext, ids: List[String]): Task[Either[String, Unit]] =
    getCollection(cxt).deleteManyT(in("_id", ids.map(BsonString(_)) : _*)) map { _ ⇒ Right(()) } onErrorRecover {
      case ex: Throwable ⇒ Left(ex.getMessage)
    }

  // Removes the resources of every expired state document
  def cleanCollection(cxt: OCRHostContext, info: OCRInfo): Task[Either[String, Unit]] =

    // Loads every expired document into memory before any cleanup starts.
    getCollection(cxt).findO(lt("createdAt", expireAfter(cxt))).toListL flatMap { docs ⇒

      val tasks = docs map docToJson map {
        case Right(state) ⇒

          val either = for {
            id  ← _ID.getOption(state).toRight("_id not found")
            wId ← WorkflowID.getOption(state).toRight("workflowId not found")
            group ← Group.getOption(state).toRight("group not found")
          } yield (id, wId, group)

          either match {
            case Left(msg) ⇒ Task.now(Left(msg))
            case Right((id, workflowId, group)) ⇒
              deleteResources(cxt, OCRInfo(workflow = workflowId, instanceId = id, group = group), id, state)
          }
        case Left(_) ⇒ Task.now(Left("Invalid state json"))
      }

      // Individual failures are only logged; the combined result is Right(()) either way.
      Task.sequence(tasks) map { eithers ⇒
        val r = eithers collect { case Right(_) ⇒ () }
        log.info(s"${r.size} items cleaned")
        val l = eithers collect { case Left(msg) ⇒ msg }
        if (l.nonEmpty) {
          l foreach { log.error(_) }
          log.error("Problem getting ids to clean")
          Right(())
        } else
          Right(())
      }
    }

  // Documents created before this moment are considered expired
  def expireAfter(cxt: OCRHostContext): BsonDateTime = {
    val hours = cxt.expireTempWFIAfter
    // The 60L makes the product a Long; for 24 hours, 24 * 3,600,000 = 86,400,000 ms are
    // subtracted from now.
    BsonDateTime(System.currentTimeMillis()  - hours * 60L * 60 * 1000)
  }

  def timestamp(): Json = {
    val ts = System.currentTimeMillis()
    // Mongo extended JSON date, with the epoch milliseconds written as a string under $numberLong.
    Json.obj("$date" -> Json.obj("$numberLong" -> Json.fromString(String.valueOf(ts))))
  }
}
