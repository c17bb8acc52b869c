/*
 * Reads and writes CMS snapshot documents in the "CMSSnapshots" MongoDB collection, returning them
 * as circe Json and saving or deleting through the inherited audited manager. Every lookup except
 * get(uuid) and getHTMLTemplateInfo requires a "name" field; the user variants also apply the
 * access filter from URFilter2. The list reads load role info and the group map first, add a
 * groupName to each document, join the documents into one JSON array and parse it. Saves strip the
 * added fields before storing, and a delete is refused while a site still uses the snapshot.
 */
package ambience
package cms
package management
package snapshots

import api._
import Datasets._
import cms.management.groups.GroupsManager
import cms.management.pages.PagesManager
import cms.management.sites.SitesManager
import com.alvator.api.AuditAPI
import module.UserDB.User
import framework._
import framework.DocumentManager2.exists

import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.coredata._
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import com.alvator.mongodb.{BsonUtils, FindOptions, RichMongoCollection}

import io.circe.Json
import io.circe.parser._

import monix.eval.Task
import monix.execution.Scheduler

import org.mongodb.scala.bson.{BsonString, BsonTransformer}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters.{and, eq => mEq}
import org.mongodb.scala.model.Sorts.ascending

object SnapshotsManager {
  /**
   * The all-default instance is the fallback in augment when a snapshot's group is missing or not
   * in the map.
   */
  case class GroupInfo(id: String = "", name: String = "", urlPrefix: String = "", startPage: String = "")
}

import SnapshotsManager._

class SnapshotsManager(module: CMSManagementModule) extends AuditedUUIDDocumentManager2 with LoggingHelper2 {
  implicit val exeCxt: Scheduler = Scheduler.global

  lazy val cltn: RichMongoCollection    = new RichMongoCollection(module.mongoDB.database.getCollection[Document]("CMSSnapshots"))
  lazy val sitesManager: SitesManager   = new SitesManager(module)
  lazy val groupsManager: GroupsManager = new GroupsManager(module)
  lazy val pagesManager: PagesManager   = new PagesManager(module)

  /**
   * Used in exists filters, so documents without a "name" field are hidden from the lookups and
   * lists.
   */
  lazy val uniqueKey: String = "name"
  lazy val extension: String = ".cms-snapshot.json"

  val auditAppender: AuditAPI.AuditAppender = module.auditAppender
  val auditComponent: AuditAPI.Component    = module.AuditComponent

  // Strips the fields added by augmentation before the document is saved
  val UnAugmenter: Json => Json = {
    // groupName is the field augment adds; removing it keeps it from being stored.
    val actions = List(
      Remove(JsonPath("groupName")),
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames")))
    JsonProcessor.run(actions, _)
  }

  /**
   * Scans every site; the first whose snapshotId equals uuid blocks the delete with a Warn message
   * instead of an error.
   */
  override def delete(user: User, uuid: String): Task[LogMessage] = {
    sitesManager.getIdSiteMap().flatMap { sites =>
      sites.values.find(_.snapshotId == uuid) match {
        case Some(site) => Task.now(LogMessage.Warn(s"Delete failed. Snapshot published to site ${site.name}. Unpublish site to delete."))
        case None       => super.delete(user, uuid)
      }
    }
  }

  /**
   * Combines the user's access filter, the name check and the _id match; an unparseable document
   * gives None, the same as no match.
   */
  def getById(user: User, id: SnapshotId): Task[Option[Json]] = {
    val idFilter = Filters.eq("_id", BsonString(id.value))

    URFilter2.getAccessFilter(user).flatMap { filter =>
      cltn.findOneO(and(filter, exists(uniqueKey), idFilter)).firstOptionL.map { opt =>
        opt.flatMap(doc => parse(doc.toJson).toOption)
      }
    }
  }

  /**
   * Same lookup as the user variant but without the access filter.
   */
  def getById(id: SnapshotId): Task[Option[Json]] = {
    val idFilter = Filters.eq("_id", BsonString(id.value))

    cltn.findOneO(and(exists(uniqueKey), idFilter)).firstOptionL.map { opt =>
      opt.flatMap(doc => parse(doc.toJson).toOption)
    }
  }

  /**
   * Matches the snapshotId field rather than _id.
   */
  def getBySnapshotId(id: SnapshotId): Task[Option[Json]] = {
    val idFilter = Filters.eq("snapshotId", BsonString(id.value))

    cltn.findOneO(and(exists(uniqueKey), idFilter)).firstOptionL.map { opt =>
      opt.flatMap(doc => parse(doc.toJson).toOption)
    }
  }

  /**
   * Matches only on _id, with no name or access filter.
   */
  def get(uuid: String): Task[Option[Json]] = {
    cltn.findO(and(mEq("_id", BsonString(uuid)))).firstOptionL.map { optDoc =>
      optDoc.flatMap(doc => parse(doc.toJson).toOption)
    }
  }

  /**
   * Sorted by name ascending; if the joined array text fails to parse, the error is logged and an
   * empty array is returned.
   */
  def get(user: User): Task[Json] = {
    for {
      filter   <- URFilter2.getAccessFilter(user)
      info     <- UserRoleInfo2.load
      groupMap <- loadGroups
      res <- cltn.findO(and(filter, exists(uniqueKey)), FindOptions.sorts(ascending("name"))).toListL.map { reply =>
        val docs = reply.map(d => augment(groupMap, URAugment2(info, d)).toJson).mkString("[", ",\n", "]")

        parse(docs) match {
          case Left(err) =>
            log.error(s"Error parsing BSON json output: $err")
            Json.fromValues(Nil)
          case Right(json) => json
        }
      }
    } yield res
  }

  /**
   * Same as get(user) without the access filter.
   */
  def get(): Task[Json] = {
    for {
      info     <- UserRoleInfo2.load
      groupMap <- loadGroups
      res <- cltn.findO(and(exists(uniqueKey)), FindOptions.sorts(ascending("name"))).toListL.map { reply =>
        val docs = reply.map(d => augment(groupMap, URAugment2(info, d)).toJson).mkString("[", ",\n", "]")

        parse(docs) match {
          case Left(err) =>
            log.error(s"Error parsing BSON json output: $err")
            Json.fromValues(Nil)
          case Right(json) => json
        }
      }
    } yield res
  }

  /**
   * Reads "group" as a string id; if it is missing or not in the map, the default GroupInfo's name
   * is written, and an existing groupName is replaced.
   */
  def augment(groups: Map[String, GroupInfo], doc: Document): Document = {
    val group = doc.get[BsonString]("group").flatMap(t => groups.get(t.getValue)).getOrElse(GroupInfo())
    doc.updated("groupName", BsonString(group.name))(BsonTransformer.TransformBsonValue)
  }

  /**
   * Strips the added fields so they are not stored.
   */
  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    super.save(user, UnAugmenter(json))
  }

  /**
   * Takes the first document that has htmlTemplates.<uuid>; for uuid "abc" the path is
   * htmlTemplates.abc. A missing i18nCategory, dataset or html gives None.
   */
  def getHTMLTemplateInfo(uuid: String): Task[Option[(Name, String, String)]] = {
    cltn.findO(and(exists("htmlTemplates." + uuid))).firstOptionL.map { docOpt =>
      for {
        doc          <- docOpt
        i18nCategory <- doc.get[BsonString]("i18nCategory")
        // Round-trips the subdocument through JSON so its fields can be read with get.
        doc2         <- BsonUtils.get(doc, s"htmlTemplates.$uuid").map(d => Document(BsonUtils.toJson(d.asDocument)))
        ds           <- doc2.get[BsonString]("dataset")
        html         <- doc2.get[BsonString]("html")
      } yield (Name(ds.getValue), html.getValue, i18nCategory.getValue)
    }
  }

  /**
   * Builds an id-to-GroupInfo map from the user's groups; entries lacking any of the four string
   * fields are dropped, a non-array reply gives an empty map, and a duplicate id keeps the later
   * entry.
   */
  def loadGroups(user: User): Task[Map[String, GroupInfo]] = groupsManager.get(user) map { json =>
    json.asArray.map { arr =>
      arr.toList.flatMap { j =>
        for {
          id       <- j.hcursor.downField("_id").focus.flatMap(_.asString)
          name     <- j.hcursor.downField("name").focus.flatMap(_.asString)
          urlPrefix<- j.hcursor.downField("urlPrefix").focus.flatMap(_.asString)
          startPage<- j.hcursor.downField("startPage").focus.flatMap(_.asString)
        } yield id -> GroupInfo(id, name, urlPrefix, startPage)
      }.toMap
    } getOrElse Map.empty
  }

  /**
   * Unscoped version of the same mapping, used by both list reads.
   */
  def loadGroups: Task[Map[String, GroupInfo]] = groupsManager.get map { json =>
    json.asArray.map { arr =>
      arr.toList.flatMap { j =>
        for {
          id       <- j.hcursor.downField("_id").focus.flatMap(_.asString)
          name     <- j.hcursor.downField("name").focus.flatMap(_.asString)
          urlPrefix<- j.hcursor.downField("urlPrefix").focus.flatMap(_.asString)
          startPage<- j.hcursor.downField("startPage").focus.flatMap(_.asString)
        } yield id -> GroupInfo(id, name, urlPrefix, startPage)
      }.toMap
    } getOrElse Map.empty
  }
}
