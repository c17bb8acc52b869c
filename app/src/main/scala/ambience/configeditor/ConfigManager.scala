/*
 * Stores versioned configuration sections in the MongoDB "Config" collection, where each save
 * inserts a new document with the same name and a higher version, so the newest version of a name
 * is its current content. Reads return either the latest document per name (getSections) or every
 * version of one name (get), as JSON built by rendering each BSON document and reparsing the array
 * with circe. post drives writes: it checks that the text parses as Typesafe Config, optionally
 * renames every version of the section, then inserts the next version unless the content is
 * unchanged. Rename and save each append an audit message whose success flag follows the returned
 * SaveResponse.
 */
package ambience.configeditor

import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonInt32, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.{and, in}
import org.mongodb.scala.model.Updates.set
import org.mongodb.scala.model.{Accumulators, Aggregates, Filters, Sorts}

import com.alvator.api.AuditAPI._
import com.alvator.arch.Elixir
import com.alvator.mongodb.FindOptions
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.RichMongoCollection
import com.alvator.gravity.GravityResponse
import com.typesafe.config.{Config, ConfigFactory}

import ambience.module.UserDB.User

import io.circe.Json
import io.circe.parser._
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.execution.Scheduler

import scala.util.{ Failure, Success, Try }

class ConfigManager(module:ConfigEditorModule) extends com.alvator.arch.LoggingHelper2 {
  
  /**
   * Resolved on first use, so the MongoDB service must be registered in Elixir before any query
   * runs.
   */
  lazy val cltn = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection[Document]("Config"))
  val auditAppender = module.auditAppender
  val auditComponent = module.AuditComponent
  val extension = ".config.json"
  /**
   * Read from the application Config on first access; Config.getBoolean throws if the path is
   * missing or is not a boolean.
   */
  lazy val configLoaderOption = Elixir.get[Config].getBoolean("ambience.config-loader.mongodb.enabled")
  
  implicit val exeCxt: Scheduler = Scheduler.global

   //Get Latest Sections
  def getSections(): Task[GravityResponse] = {
    // Sorting by name and then by descending version makes each group's first() pick the highest
    // version, e.g. versions 1, 2 and 3 of "db" yield the id, enabled flag and author of version
    // 3; the projection renames the grouped id back to _id, and the final sort restores the name
    // order that grouping loses.
    val tgr = cltn.aggregateO(
      Seq(Aggregates.sort(Sorts.orderBy(Sorts.ascending("name"), Sorts.descending("version"))),
          Aggregates.group("$name", Accumulators.first("id", "$_id"),
              Accumulators.first("name", "$name"),
              Accumulators.first("enabled", "$enabled"),
              Accumulators.first("createdBy", "$createdBy"),
              Accumulators.first("createdAt", "$createdAt")),
          Aggregates.project(Document("_id" -> "$id", "name" -> "$name",
              "enabled" -> "$enabled", "createdBy" -> "$createdBy", "createdAt" -> "$createdAt")),
          Aggregates.sort(Sorts.ascending("name"))):_*).toListL.map { reply =>
      // Each BSON document is rendered to JSON and joined into one array string; a parse failure
      // is logged and becomes an empty array rather than a failed Task.
      parse(reply.map(_.toJson).mkString("[", ",\n", "]")) match {
        case Left(err) =>
          log.error("Error parsing BSON json output: " + err)
          Json.fromValues(Nil)
        case Right(json) =>
           json
      }
    }
    tgr.map(gr=> GravityResponse.json(gr.asJson))
  }
  
  def get(key: String):Task[GravityResponse]= {
    // Returns every stored version of the named section, newest first; an unknown name gives an
    // empty array.
    val tgr = cltn.findO(
      Filters.eq("name", key),
      FindOptions(sorts = Some(Sorts.descending("version")))).toListL.map { reply =>
      parse(reply.map(_.toJson).mkString("[", ",\n", "]")) match {
        case Left(err) =>
          log.error("Error parsing BSON json output: " + err)
          Json.fromValues(Nil)
        case Right(json) =>
           json
      }
    }
    tgr.map(gr=> GravityResponse.json(gr.asJson))
  }

  def post(user:User, key:String, content:String, newKey:String=""): Task[GravityResponse] = {
    for {
      // Both lookups run before any branching, so optLatest is the newest document under the old
      // name even when a rename follows.
      validationResult <- doCheckConfig(content)
      optLatest <- getLatest(key)
      renameResult <- validationResult match {
        // A failed parse short-circuits both later steps; SaveResponse(0, Some(..)) is the failure
        // shape shared with rename and save.
        case SaveResponse(0, Some(err)) => Task.now(SaveResponse(0, Some(err)))
        case _ =>
          // An empty key means a new section, so no rename is attempted.
          if (key != "") {
            if (key != newKey) {
              doRenameSections(user, key, newKey)
            } else {        
              Task.now(SaveResponse(1, None))
            }
          } else {        
              Task.now(SaveResponse(1, None))
          }
      }
      result <- renameResult match {
        case SaveResponse(0, Some(err)) => Task.now(SaveResponse(0, Some(err)))
        case _ =>
          val oldContent = optLatest.flatMap(_.get[BsonString]("content").map(_.getValue)).getOrElse("")
          if (key != "") {
            // Unchanged content under an existing key reports success (1) without inserting a
            // version; for a new key the old content defaults to empty, and a save always happens.
            if (oldContent == content) {
              Task.now(SaveResponse(1, None))
            } else {
              // The version is stored under newKey, with its version number and enabled flag taken
              // from the latest document read before the rename.
              doSaveLatest(user, optLatest, if (key == newKey) key else newKey, content)
            }
          } else {
            doSaveLatest(user, optLatest, if (key == newKey) key else newKey, content)
          }
      }
    } yield {
      GravityResponse.json(result.asJson)
    }
        
  }

  def getLatest(key: String): Task[Option[Document]] = {
    cltn.findO(Filters.eq("name", key),
        FindOptions(sorts = Some(Sorts.descending("version")))).firstOptionL
  }
  
  /**
   * Moves every version of key to newKey in one updateMany and reports the modified count in the
   * newVersion slot, e.g. a section with 3 versions audits "New name = b, 3 records updated". A
   * write error becomes count 0 with a generic message, and any count of 0 is audited as
   * unsuccessful.
   */
  def doRenameSections(user:User, key:String, newKey:String):Task[SaveResponse] = {
    val update = set("name", new BsonString(newKey))
    log.info(user.name + " renamed config section from " + key + " to " + newKey)
    cltn.updateManyT(and(Filters.eq("name", BsonString(key))), update).map(r =>
      SaveResponse(r.getModifiedCount.toInt, None)
    ).onErrorRecover { case ex: Throwable =>
      log.error("Error writing to MongoDB: " + ex, ex)
      SaveResponse(0, Some("Internal error, please see server log for details"))
    }.map { reply =>
      val info = Option("New name = " + newKey + ", " + reply.newVersion + " " +
        (if (reply.newVersion == 1) "record" else "records") + " updated")
      val action = Action(reply.newVersion != 0, key, "Renamed", info)
      val auditMsg = AuditMessage(user.name, auditComponent, action)
      auditAppender.append(auditMsg)
      reply
    }
  }
  
  def doCheckConfig(content: String): Task[SaveResponse] = {
    // Only checks that the text parses as Typesafe Config; the parsed result is discarded, and the
    // exception text becomes the error.
    Try(ConfigFactory.parseString(content)) match {
      case Success(_) =>
        Task.now(SaveResponse(1, None))     
      case Failure(ex) => 
        Task.now(SaveResponse(0, Some(ex.toString)))
    }
    
  
  }
  
  def doSaveLatest(user:User, optDoc: Option[Document], key:String, content: String): Task[SaveResponse] = {
    // The version is one above the latest stored one, or 1 when none exists; enabled is inherited,
    // so a disabled section stays disabled, and it defaults to true.
    val nextVersion = optDoc.flatMap(_.get[BsonInt32]("version").map(_.getValue)).map(_ + 1).getOrElse(1)
    val enabled = optDoc.flatMap(_.get[BsonBoolean]("enabled").map(_.getValue)).getOrElse(true)
    val doc = Document("name" -> key, "enabled" -> enabled, "version" -> nextVersion, 
        "content" -> content,
        "createdBy" -> user.name, "createdAt" -> BsonDateTime(System.currentTimeMillis))
    log.info(user.name + " setting config: " + key + " with version " + nextVersion)
    cltn.insertOneT(doc).map(r => SaveResponse(nextVersion, None)
    ).onErrorRecover { case ex: Throwable =>
      log.error("Error writing to MongoDB: " + ex, ex)
      SaveResponse(0, Some("Internal error, please see server log for details"))
    }.map { reply =>
      // Version 1 is audited as Added and anything higher as Updated, e.g. latest version 4 gives
      // "Updated to Version 5"; a failed insert (0) is audited as unsuccessful.
      val verb = if (reply.newVersion == 1) "Added" else "Updated"
      val info = Option(verb + " " + (if (verb == "Updated") "to" else "") + " Version " + reply.newVersion)
      val action = Action(reply.newVersion != 0, key, verb, info)
      val auditMsg = AuditMessage(user.name, auditComponent, action)
      auditAppender.append(auditMsg)
      reply
    }  
  
  }
  
   def getConfigLoaderOption(): Task[GravityResponse] = {
      Task.now(GravityResponse.json(Json.obj("configLoaderOption" -> Json.fromBoolean(configLoaderOption))))
   }
  
   def getBulkKeys(ids:List[String]):Task[List[String]] = {
     // Strings that are not valid ObjectId hex are dropped, results follow the database's return
     // order rather than the order of ids, and a document without a name gives an empty string.
     cltn.findO(in("_id",ids.flatMap(s=>Try(BsonObjectId(s)).toOption) :_*)).toListL.map { data =>
      data.map(_.get[BsonString]("name").map(_.getValue).getOrElse(""))
     }   
   }

   def getBulkIds(keys:List[String]):Task[List[String]] = {
     // Each version document of a matching name contributes its own id, so a name with three
     // versions yields three hex ids.
     cltn.findO(in("name",keys :_*)).toListL.map { data =>
      data.map(_.get[BsonObjectId]("_id").map(_.getValue.toHexString).getOrElse(""))
     }   
   }

}
