/*
 * Reads and writes OCR workflow instance documents in MongoDB. A workflow id is first resolved
 * through the shared "Workflows" collection to the database and collection holding its instances
 * (WFInstanceInfo). The instance is then loaded or updated there by its _id through a per-database
 * ConnectionPool. Reads turn the elxPublic or elxPrivate subdocument into circe Json and pick
 * values out with lenses. Writes set fields under elxPublic or elxPrivate, and outcomes are
 * returned as Task[Either[String, _]] so steps can be chained with EitherT.
 */
package ambience.ocr.db

import ambience.module.UserDB.User
import ambience.ocr.*
import ambience.ocr.etl.JsonLenses.AttachmentsLens
import ambience.ocr.etl.ConnectionPool
import ambience.ocr.host.HostConfiguration
import cats.data.EitherT
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonUtils
import com.alvator.mongodb.RichMongoCollection
import io.circe.*
import io.circe.generic.auto.*
import io.circe.parser.*
import io.circe.syntax.*
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonArray
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Updates

object WorkflowDB extends LoggingHelper2:
  /**
   * Says where one instance lives: db and cltn come from the workflow document, and instanceId is
   * the _id matched in that collection.
   */
  final case class WFInstanceInfo(db: String, cltn: String, instanceId: String)

  /**
   * Resolved through Elixir on first use only, so nothing is looked up when the object loads.
   */
  lazy val mongoDB     = Elixir.get[com.alvator.mongodb.MongoDB]
  lazy val workflowDB  = RichMongoCollection(mongoDB.database.getCollection("Workflows"))

  /**
   * Left if no workflow has this _id, or if "database" or "collection" is missing or not a BSON
   * string; driver errors are also turned into Left with their message.
   */
  def getWFInstanceInfo(id: String, instanceId: String): Task[Either[String, WFInstanceInfo]] =
    workflowDB.findOneO(Filters.eq("_id", BsonString(id))).firstOptionL.map {
      case Some(doc) =>
        ( for
            db   <- doc.get[BsonString]("database").map(_.getValue)
            cltn <- doc.get[BsonString]("collection").map(_.getValue)
          yield WFInstanceInfo(db, cltn, instanceId)
          )
          .toRight(s"Problem getting WFInstanceInfo for Workflow=$id")
      case None      => Left(s"No Workflow found with id=$id")
      }
      .onErrorRecover {
        case ex => Left(ex.getMessage)
      }

  /**
   * getCollection runs while the Task is built, so a missing pool throws here rather than becoming
   * a Left.
   */
  def loadWorkflowInstance(info: WFInstanceInfo): Task[Either[String, Document]] =
    getCollection(info.db, info.cltn)
      .findOneO(Filters.eq("_id", BsonString(info.instanceId))).firstOptionL.map {
        case Some(doc) => Right(doc)
        case None      => Left(s"No Workflow Instance found with id=${info.instanceId}")
      }
      .onErrorRecover {
        case ex => Left(ex.getMessage)
      }

  /**
   * The instance is loaded before writing so that a missing instance ends in Left without any
   * update; the loaded document is not otherwise used.
   */
  def updateOCRState(
      user:          User,
      info:          WFInstanceInfo,
      ocrInfo:       OCRInfo,
      ocrState:      Json,
      correctValues: List[CorrectValueInfo]
    ): Task[Either[String, Unit]] =
    log.debug(s"updating ocr group=${ocrInfo.group}")

    // Each corrected value is written beside the ocr state, e.g. group "g1" and fieldId "total"
    // set elxPublic.g1.total.
    val cvUpdates = correctValues.map { cv =>
      Updates.set(s"elxPublic.${ocrInfo.group}.${cv.fieldId}", BsonString(cv.value))
      }

    // Replaces the whole ocr subdocument for the group with the given state.
    val ocrUpdate = Updates.set(s"elxPublic.${ocrInfo.group}.ocr", Document(ocrState.noSpaces))

    ( for
        instance <- EitherT(loadWorkflowInstance(info))
        _        <- EitherT(update(info, cvUpdates ++ List(ocrUpdate)))
      yield ()
    ).value

  def updateElxHostId(info: WFInstanceInfo, hostId: String): Task[Either[String, Unit]] =
    log.debug(s"updating elxHostId $hostId")
    val updates = Updates.set(s"elxPrivate.elxHostId", BsonString(hostId)) :: Nil
    update(info, updates)

  /**
   * All updates are combined into one updateOne on the instance _id. The result is Right even when
   * nothing matched (modified count 0); a failed write fails the Task instead of giving Left.
   */
  def update(info: WFInstanceInfo, updates: List[Bson]): Task[Either[String, Unit]] =
    getCollection(info.db, info.cltn)
      .updateOneT(Filters.eq("_id", BsonString(info.instanceId)), Updates.combine(updates: _*))
      .map { s =>
        log.debug(s"updating id=${info.instanceId}${s.getModifiedCount}")
        Right(())
      }

  /**
   * The instance Document is serialised with toJson and parsed by circe, and a parse failure
   * becomes Left with its message.
   */
  def loadWFInstance(ocrInfo: OCRInfo): Task[Either[String, Json]] =
    ( for
        info     <- EitherT(getWFInstanceInfo(ocrInfo.workflow, ocrInfo.instanceId))
        instance <- EitherT(loadWorkflowInstance(info))
        json     <- EitherT(Task.now(parse(instance.toJson()).left.map(_.getMessage)))
      yield json).value

  /**
   * Works on the whole instance Json: it takes elxPublic first, then that group's ocr state inside
   * it.
   */
  def getOCRState(instance: Json, ocrInfo: OCRInfo): Task[Either[String, Json]] =
    Task.now(
      ( for
          state <- Lenses.ElxPublic.getOption(instance).toRight("elxPublic not found")
          ocr   <- Lenses.ocrState(ocrInfo.group).getOption(state).toRight(s"ocr field for group ${ocrInfo.group} not found")
        yield ocr
        ))

  /**
   * Left only if elxPrivate is missing or does not parse. Otherwise the host id falls back from
   * elxPrivate, to the first configured host, to "default".
   */
  def getElxHostId(instanceDoc: Document): Task[Either[String, String]] =
    Task.now(
      ( for
          pristr <- instanceDoc.get[BsonDocument]("elxPrivate").map(BsonUtils.toJson).toRight("elxPrivate not found")
          json   <- parse(pristr).left.map(_.getMessage)
        yield Lenses.ElxHostId.getOption(json)
                .orElse(HostConfiguration.getFirstHost.map(_.id))
                .getOrElse("default")
        ))

  /**
   * Uses the Document overload of getOCRState, which takes the group name rather than the OCRInfo.
   */
  def loadOCRState(ocrInfo: OCRInfo): Task[Either[String, Json]] =
    ( for
        info     <- EitherT(getWFInstanceInfo(ocrInfo.workflow, ocrInfo.instanceId))
        instance <- EitherT(loadWorkflowInstance(info))
        state    <- EitherT(getOCRState(instance, ocrInfo.group))
      yield state).value

  def loadFormFieldValues(ocrInfo: OCRInfo): Task[Either[String, Map[String, String]]] =
    ( for
        info     <- EitherT(getWFInstanceInfo(ocrInfo.workflow, ocrInfo.instanceId))
        instance <- EitherT(loadWorkflowInstance(info))
        state    <- EitherT(getFormValues(instance, ocrInfo))
      yield state).value

  /**
   * Parses elxPublic on its own and applies the group's ocr lens to that Json, not to the whole
   * instance.
   */
  def getOCRState(instanceDoc: Document, group: String): Task[Either[String, Json]] =
    Task.now(
      ( for
          pubstr <- instanceDoc.get[BsonDocument]("elxPublic").map(BsonUtils.toJson).toRight("elxPublic not found")
          ocr    <- parse(pubstr).left.map(_.getMessage).flatMap {
                     json =>
                       Lenses.ocrState(group).getOption(json).toRight(s"ocr field for group $group not found")
                   }
        yield ocr
        ))

  /**
   * The named field is read from elxPublic through AttachmentsLens and is decoded into a list of
   * AttachmentInfo.
   */
  def getAttachments(field: String, instanceDoc: Document): Task[Either[String, List[AttachmentInfo]]] = {
    val e = for {
      pubstr <- instanceDoc.get[BsonDocument]("elxPublic").map(BsonUtils.toJson).toRight("elxPublic not found")
      ls <- parse(pubstr).left.map(_.getMessage).flatMap { json =>
              AttachmentsLens(field).getOption(json).toRight(s"attachments field '$field' not found")
            }
    }
    yield ls

    // a missing or unreadable attachments field counts as no attachments
    Task.now(e match {
      case Left(_) =>
        log.warn("array elxPublic.attachments field not found")
        Right(Nil)
      case Right(ls) => Right(ls)
      })
  }

  def updateAttachments(info: WFInstanceInfo, field: String, atts: List[AttachmentInfo]): Task[Either[String, Unit]] =
    log.debug(s"updating attachments")
    // Replaces the whole array: each attachment is encoded to JSON text and parsed into a
    // BsonDocument.
    val update    = Updates.set(s"elxPublic.$field", BsonArray.fromIterable(atts.map(_.asJson.noSpaces).map(BsonDocument(_))))
    getCollection(info.db, info.cltn)
      .updateOneT(Filters.eq("_id", BsonString(info.instanceId)), update)
      .map { s =>
        log.debug(s"updating attachments id=${info.instanceId}${s.getModifiedCount}")
        Right(())
      }

  def saveToExternalAttachments(info: WFInstanceInfo, group: String, atts: List[AttachmentInfo]): Task[Either[String, Unit]] =
    log.debug(s"updating attachments size=${atts.size}")
    // Writes the list under the group's ocr state as external-attachments, replacing any earlier
    // list.
    val update    = Updates.set(s"elxPublic.$group.ocr.external-attachments", BsonArray.fromIterable(atts.map(_.asJson.noSpaces).map(BsonDocument(_))))
    getCollection(info.db, info.cltn)
      .updateOneT(Filters.eq("_id", BsonString(info.instanceId)), update)
      .map { s =>
        log.debug(s"updating attachments id=${info.instanceId}${s.getModifiedCount}")
        Right(())
      }

  def updateResultHistory(info: WFInstanceInfo, results: Vector[Json]): Task[Either[String, Unit]] =
    log.debug(s"updating resultHistory")
    // Replaces elxPublic.resultHistory with the full vector given, so callers pass the history
    // they want kept, not just new entries.
    val update    = Updates.set(s"elxPublic.resultHistory", BsonArray.fromIterable(results.map(_.noSpaces).map(BsonDocument(_))))
    getCollection(info.db, info.cltn)
      .updateOneT(Filters.eq("_id", BsonString(info.instanceId)), update)
      .map { s =>
        log.debug(s"updating resultHistory id=${info.instanceId}${s.getModifiedCount}")
        Right(())
      }

  def updateElxPublic(info: WFInstanceInfo, json: Json): Task[Either[String, Unit]] =
    log.debug(s"updating elxPublic")
    // Replaces the whole elxPublic subdocument, so any key missing from json is dropped from the
    // instance.
    val update = Updates.set(s"elxPublic", BsonDocument(json.noSpaces))
    getCollection(info.db, info.cltn)
      .updateOneT(Filters.eq("_id", BsonString(info.instanceId)), update)
      .map { s =>
        log.debug(s"updating id=${info.instanceId}${s.getModifiedCount}")
        Right(())
      }

  /**
   * Left if elxPublic is missing or does not parse, or if the group's form-values lens finds
   * nothing.
   */
  def getFormValues(instanceDoc: Document, ocrInfo: OCRInfo): Task[Either[String, Map[String, String]]] =
    Task.now(
      ( for
          pubstr <- instanceDoc.get[BsonDocument]("elxPublic").map(BsonUtils.toJson).toRight("elxPublic not found")
          state  <- parse(pubstr).left.map(_.getMessage).flatMap {
            json =>
              Lenses.formValues(ocrInfo.group).getOption(json).map(extractFormValues)
                .toRight(s"field for group ${ocrInfo.group} not found")
            }
        yield state
        ))

  /**
   * Keeps only string-valued entries, e.g. {"a":"x","b":1} gives Map(a -> x); Json that is not an
   * object gives an empty map.
   */
  def extractFormValues(json: Json): Map[String, String] =
    json.asObject.map { o =>
      o.filter(_._2.isString).toMap.view.mapValues(_.asString.getOrElse("")).toMap
    }.getOrElse(Map.empty)

  def getCollection(database: String, collection: String): RichMongoCollection =
    // Pools are per database name; with no pool for it this logs and throws instead of returning
    // an error value.
    ConnectionPool.getPool(database).map(_.getCollection(collection)) match
      case Some(cltn) =>
        log.debug(s"getCollection($database,$collection) => ${cltn.namespace.getFullName}")
        RichMongoCollection(cltn)
      case None       =>
        val msg = s"Unable to getCollection($database,$collection): ConnectionPool does not exist"
        log.error(msg)
        throw RuntimeException(msg)

  def format(value: Double): String =
    // Two decimal places, e.g. 3.14159 becomes "3.14".
    f"$value%.2f"

end WorkflowDB
