/*
 * Serves I18N documents kept in a MongoDB collection through the audited document-manager base:
 * listing, single lookup, save and download. Listing decorates each document with user and role
 * data through URAugment2, and save strips those fields again with UnAugmenter so they are never
 * stored. Download loads one document by its _id and adds its translation documents, taken from a
 * separate collection, as a "translations" array.
 */
package ambience.i18n.management

import ambience.framework.{AuditedUUIDDocumentManager2, DocumentManager2, URAugment2, UserRoleInfo2}
import ambience.i18n.editor.ActionHandler.i18nTranslationCltn
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI
import com.alvator.arch.{DataBytes, LogMessage, LoggingHelper2}
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import com.alvator.gravity.Gravity.Headers
import com.alvator.gravity.GravityResponse.Html
import com.alvator.gravity.{GravityResponse, Gravity => G}
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import io.circe.Json
import io.circe.parser._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.{Filters, Sorts}

class I18nManager(module: I18nManagementModule) extends AuditedUUIDDocumentManager2 with LoggingHelper2
{
  /**
   * The global scheduler is the implicit one that runs the startup init() task in the constructor.
   */
  implicit val exeCxt: Scheduler = Scheduler.global

  lazy val cltn: RichMongoCollection = new RichMongoCollection(module.mongoDB.database.getCollection("I18N"))

  lazy val uniqueKey: String = "name"

  lazy val extension: String = ".i18n.json"

  val auditAppender: AuditAPI.AuditAppender = module.auditAppender
  val auditComponent: AuditAPI.Component = module.AuditComponent

  // Strips the fields added by augmentation before a document is saved
  val UnAugmenter: Json => Json =
    JsonProcessor.run(List(Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames"))))

  /////////////////////////////////////////////////////////
  //  At startup
  /////////////////////////////////////////////////////////

  init().runToFuture

  /////////////////////////////////////////////////////////
  //  Overridden Methods
  /////////////////////////////////////////////////////////

  override def get(user: User): Task[Json] =
    for {
      info <- UserRoleInfo2.load
      // Only documents that have a "name" field are listed, sorted by name ascending, after the
      // role info is loaded.
      reply <- cltn.findO(DocumentManager2.exists(uniqueKey), FindOptions.sorts(Sorts.ascending(uniqueKey))).toListL
    } yield parse(reply.map(doc => URAugment2(info, doc).toJson).mkString("[", ",\n", "]")) match {
        // If the joined text fails to parse, an empty JSON array is returned, not a failed Task.
        case Left(err) =>
          log.error("Error parsing BSON json output: " + err)
          Json.fromValues(Nil)

        case Right(json) => json
      }

  override def get(user: User, uuid: String): Task[Option[Json]] =
    for {
      replies <- cltn.findO(Filters.eq("_id", BsonString(uuid))).firstOptionL
    } yield {
      // A document that fails to parse becomes None, so the caller sees it the same way as a
      // missing _id.
      replies.flatMap(doc => parse(doc.toJson()).toOption)
    }

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = super.save(user, UnAugmenter(json))

  override def download(user: User, uuid: String): Task[GravityResponse] =
    get(user, uuid) flatMap {
      case Some(json) => {
        val filename = filenameExtractor(json)
        // The attachment disposition makes clients save the body as a file named after the
        // document.
        val headers = Headers(Html, GravityResponse.ContentDisposition.attachment(filename))
        getTranslations(user, uuid).map { ts => {
          // mapObject leaves non-object JSON unchanged, and add replaces any stored "translations"
          // key.
          val fullJson = json.mapObject(obj => obj.add("translations", Json.fromValues(ts)))
          GravityResponse(headers = headers, body = DataBytes(fullJson.spaces2))
        }
        }
      }

      case None => G.NotFoundResponseT
    }

  def getTranslations(user: User, uuid: String): Task[List[Json]] = {
    i18nTranslationCltn.findO(Filters.eq("masterId", uuid)).flatMap {
      // A translation document that fails to parse is dropped silently, because the Option gives
      // zero or one element.
      tdoc => Observable.fromIterable(parse(tdoc.toJson).toOption).map(tinfo => tinfo)
    }.toListL
  }
}
