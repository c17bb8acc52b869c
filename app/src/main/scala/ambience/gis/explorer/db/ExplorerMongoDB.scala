/*
 * Stores explorer documents in the GISExplorer collection and map layers in the GeoLayer
 * collection. load resolves a link under the user's access filter, then passes the parsed JSON
 * through the provider named in its "provider" field for link resolution and migration. When a
 * migration reports a change, handleMigration writes the migrated JSON back through saveMigration
 * before returning it. Layer reads convert each BSON result to text with toJson and parse it with
 * circe. Failures are returned as Left messages rather than raised.
 */
package ambience.gis.explorer.db

import ambience.arch.MongoDBLinkResolver
import ambience.arch.MongoDBLinkResolver.LinkJson
import ambience.framework.{DocumentManager2, URFilter2}
import ambience.gis.Model.ProviderId
import ambience.gis.explorer.provider.{MapProvider, MigrationResult}
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.JsonProcessor
import com.alvator.json.JsonLens
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import io.circe.Json
import io.circe.Json.fromString
import io.circe.parser.{decode, parse}
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.conversions.Bson
import org.mongodb.scala.Document
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.Filters.{eq => mEq, and, exists}
import org.mongodb.scala.bson.BsonDocument
import com.alvator.mongodb.MongoDB
import org.mongodb.scala.model.Projections

/**
  * [[ExplorerDB]] implementation using [[MongoDB]]
  */
class ExplorerMongoDB(val mongoDB: MongoDB) extends ExplorerDB with LoggingHelper2 {
  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * Lazy, so the collections are only fetched from the database on first use.
   */
  lazy val explorerCol = new RichMongoCollection(mongoDB.database.getCollection("GISExplorer"))
  lazy val layerCol = new RichMongoCollection(mongoDB.database.getCollection("GeoLayer"))

  import ExplorerMongoDB._

  def load(user: User, link: LinkJson): Task[Either[String, Json]] = {
    log.info("Loading GISExplorer link:" + link)

    for {
      filter <- URFilter2.getAccessFilter(user)
      // The extra exists("name") condition limits the lookup to named explorer documents, matching
      // the filter that saveMigration uses on write-back.
      reply <- MongoDBLinkResolver.resolveLinkJson(explorerCol, link, Some(and(filter, exists("name"))))
      result <- reply match {
        case Some(msg) =>
          val jsonStr = msg.toJson()
          parse(jsonStr).toOption match {
            case Some(json) =>
              // A missing "provider" field becomes an empty ProviderId, which MapProvider.get
              // still resolves.
              val id = ProviderId(ProviderLens.getOption(json).getOrElse(""))
              val provider = MapProvider.get(id)
              // ensureVersion runs before resolveJson and migrate, so the provider always sees a
              // "version" field.
              val resolvedJson = provider.resolveJson(ensureVersion(json))
              val result = provider.migrate(resolvedJson)
              handleMigration(result)
            case None => Task.now(Left(s"Error parsing json: $jsonStr"))
          }
        case None => Task.now(Left(s"GISExplorer not found with link:$link"))
      }
    } yield result
  }

  def handleMigration(result: Either[String, MigrationResult]): Task[Either[String, Json]] =
    result match {
      case Left(msg) => Task.now(Left(msg))
      case Right(result) =>
        // Only a migrated result costs a database write; the result of saveMigration is discarded,
        // and the migrated JSON is returned either way.
        if (result.migrated) saveMigration(result.json).map(_ => Right(result.json)) else Task(Right(result.json))
    }

  def ensureVersion(json: Json): Json = {
    // Runs JsonProcessor's Default processor on the "version" field with the value "1.0".
    val processor = JsonProcessor.Default(None, "version", fromString("1.0"))
    JsonProcessor.run(processor)(json)
  }

  override def save(user: User, explorer: Json): Task[Either[String, Unit]] = {
    // Save is delegated to the provider chosen by the document's "provider" field.
    val provider = ProviderId(ProviderLens.getOption(explorer).getOrElse(""))
    MapProvider.get(provider).save(user, explorer)
  }

  override def saveMigration(explorer: Json): Task[Either[String, Unit]] = {
    val id = IdLens.getOption(explorer).getOrElse("")
    // The _id is compared as a BsonString (see where), so only documents whose _id is stored as a
    // string are matched. An _id that is absent or not a string becomes "".
    val filters = and(where(id), DocumentManager2.exists("name"))
    val newDoc = Document(explorer.noSpaces)
    // Replaces the whole document with the migrated JSON. Any exception becomes a Left.
    explorerCol
      .replaceOneT(filters, newDoc)
      .map(_ => Right(()))
      .onErrorRecover { case ex: Throwable => Left("saveMigration failed: " + ex.getMessage) }
  }

  override def layerList(): Task[Either[String, List[Json]]] = {
    // The projection returns only _id and name, so each list entry is small.
    val opts = FindOptions(Some(Projections.include("_id", "name")))
    layerCol.findO(opts).toListL.map { reply =>
      Right(reply.flatMap { d =>
        decode[Json](d.toJson()) match {
          case Right(json) =>
            // An ObjectId renders in extended JSON as {"_id": {"$oid": "..."}}; the hex value is
            // copied into a flat "id" field, or "" if it is not present there.
            val id = JsonLens.root.selectDynamic("_id").selectDynamic("$oid").string.getOption(json).getOrElse("")
            Some(json.mapObject(_.add("id", fromString(id))))
          // A document that fails to decode is logged and dropped, so this method always returns
          // Right.
          case Left(err) =>
            log.error(err.getMessage)
            None
        }
      })
    }
  }

  override def loadLayer(name: String): Task[Either[String, Json]] = {
    log.info("Loading Layer name:" + name)
    layerCol.findO(whereName(name)).toListL.map { reply =>
      // If several layers share the name, the first one returned is used.
      reply.headOption match {
        case Some(doc) =>
          val jsonStr = doc.toJson()
          parse(jsonStr) match {
            case Right(json) => Right(json)
            case Left(err)   => Left("Invalid Layer: " + err.getMessage)
          }
        case None => Left(s"Layer not found with name:$name")
      }
    }
  }

  override def loadGeoJsonFeatureProperties(name: String): Task[Either[String, Json]] = {
    log.info("Loading feature properties for:" + name)
    // Each pipeline stage is built as circe JSON by Util, then converted to BSON.
    val bsonSeq = Util.buildGeoJsonFeaturePropertiesAgg(name).map(json => BsonDocument(json.noSpaces))
    layerCol.aggregateO(bsonSeq: _*).toListL.map { reply =>
      reply.headOption match {
        case Some(doc) =>
          val jsonStr = doc.toJson()
          parse(jsonStr) match {
            case Right(json) =>
              // Only the first aggregation result's "result" array is returned. If it is missing,
              // an empty JSON array is returned.
              Right(Json.fromValues(ResultArrLens.getOption(json).getOrElse(Vector())))
            case Left(err) => Left("Invalid Layer: " + err.getMessage)
          }
        case None => Left(s"Layer not found with name:$name")
      }
    }
  }

  def where(id: String): Bson = mEq("_id", BsonString(id))

  private def whereName(name: String): Bson = mEq("name", BsonString(name))

}

object ExplorerMongoDB {
  /**
   * Reads "_id" only when it is a JSON string, so an ObjectId _id yields None.
   */
  val IdLens = JsonLens.root.selectDynamic("_id").string
  val ProviderLens = JsonLens.root.selectDynamic("provider").string
  val ResultArrLens = JsonLens.root.selectDynamic("result").arr
}
