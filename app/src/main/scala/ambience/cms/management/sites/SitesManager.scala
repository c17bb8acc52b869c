/*
 * Keeps CMS site records in a MongoDB collection and manages each site's deployed snapshot
 * directory under the web root's cms folder. User-facing reads combine a per-user access filter
 * with a check that the name field exists. Listings are augmented with the snapshot's display
 * name, and `UnAugmenter` strips display fields again before a user save. Delete renames the
 * deployed directory with a "_deleted" suffix, runs the inherited delete, then purges old
 * "_deleted" directories. Undelete runs the inherited undelete and then renames the directory
 * back.
 */
package ambience.cms.management.sites

import java.io.File
import java.nio.file.{Files, Path, Paths}
import java.time.Instant
import java.time.temporal.ChronoUnit

import ambience.cms.{Lenses, SiteId, SnapshotId}
import ambience.cms.management.{CMSManagementModule, Util}
import ambience.framework._
import ambience.module.ProjectConfig
import ambience.module.UserDB.User
import cats.data.OptionT
import com.alvator.api.AuditAPI
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonBoolean, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Sorts}

import scala.util.{Failure, Success, Try}

object SitesManager {

  /**
   * Built only by `getIdSiteMap`, which never sets `fileSystemPath`, so it stays at its empty
   * default there.
   */
  final case class Site(id: String, name: String, urlPrefix: String, isPublic: Boolean,
                  snapshotId: String, roles: List[String], fileSystemPath: String = "")
  final case class SnapshotInfo(id: String = "", name: String = "")
}

class SitesManager(module: CMSManagementModule) extends AuditedUUIDDocumentManager2 with LoggingHelper2 {

  import SitesManager._

  import scala.jdk.CollectionConverters._

  implicit val exeCxt: Scheduler = Scheduler.global

  lazy val cltn: RichMongoCollection = new RichMongoCollection(module.mongoDB.database.getCollection("CMSSites"))
  lazy val snapshotsCltn: RichMongoCollection = new RichMongoCollection(module.mongoDB.database.getCollection("CMSSnapshots"))

  /**
   * Most queries here add an exists check on this field, so site documents without a name are left
   * out of them.
   */
  lazy val uniqueKey: String = "name"
  lazy val extension: String = ".cms-site.json"

  val auditAppender: AuditAPI.AuditAppender = module.auditAppender
  val auditComponent: AuditAPI.Component = module.AuditComponent

  import URFilter2._

  lazy val pc: ProjectConfig = Elixir.get[ProjectConfig]
  /**
   * Every deployed site directory is resolved directly under this folder.
   */
  lazy val baseDir: Path = Paths.get(pc.WebRootDir.toPath.toString, "cms")

  /**
   * Returns None when no document passes both the access filter and the id match, or when its JSON
   * fails to parse. With `ignoreUniqueKey` the name-exists condition is dropped;
   * `renameSiteDeployDirectory` uses that form.
   */
  def getById(user: User, id: SiteId, ignoreUniqueKey: Boolean = false): Task[Option[Json]] = {
    val idFilter = Filters.eq("_id", BsonString(id.value))
    for {
      filter  <- getAccessFilter(user)
      fs      =  if (ignoreUniqueKey) Filters.and(filter, idFilter)
                 else Filters.and(filter, DocumentManager2.exists(uniqueKey), idFilter)
      json    <- cltn.findOneO(fs).firstOptionL.map {
        _
          .flatMap { doc =>
            parse(doc.toJson()).toOption
          }
      }
    } yield json
  }

  /**
   * Applies no access filter, so any site with a name field can be found by id alone.
   */
  def getById(id: SiteId): Task[Option[Json]] = {
    val idFilter = Filters.eq("_id", BsonString(id.value))
    val fs = Filters.and(DocumentManager2.exists(uniqueKey), idFilter)
    cltn.findOneO(fs).firstOptionL.map {
      _
        .flatMap { doc =>
          parse(doc.toJson()).toOption
        }
    }
  }

  /**
   * A document lacking any of _id, name, urlPrefix, public or snapshotId, or holding one with
   * another BSON type, is dropped silently, because the typed `get` yields None and the
   * comprehension skips it.
   */
  def getIdSiteMap(publishedOnly: Boolean = true): Task[Map[SiteId, Site]] = {
    val pubOpt = if (publishedOnly) Some(Filters.eq("published", BsonBoolean(true))) else None
    val fs = List(Filters.eq("enabled", BsonBoolean(true)), DocumentManager2.exists(uniqueKey)) ++ pubOpt.toList
    for {
      docs <- cltn.findO(Filters.and(fs: _*)).toListL
    } yield {
      (for {
        doc <- docs
        id <- doc.get[BsonString]("_id")
        name <- doc.get[BsonString]("name")
        urlPrefix <- doc.get[BsonString]("urlPrefix")
        isPublic <- doc.get[BsonBoolean]("public")
        snapshotId <- doc.get[BsonString]("snapshotId")
      } yield (
        SiteId(id.getValue) -> Site(
          id.getValue, name.getValue, urlPrefix.getValue,
          isPublic.getValue, snapshotId.getValue, getRoles(doc)
        )
      )).toMap
    }
  }

  /**
   * A missing or non-array access.roles gives an empty list; for example ["editor","admin"] gives
   * List("editor","admin").
   */
  def getRoles(doc: Document): List[String] = {
    import com.alvator.mongodb.BsonUtils
    BsonUtils.get(doc, "access.roles").map { v =>
      if (v.isArray) v.asArray().getValues.asScala.map { v =>
        BsonUtils.asString(v)
      }.toList
      else List.empty
    }.getOrElse(List.empty)
  }

  /**
   * Builds one JSON array text from the name-sorted documents and parses it. A parse error is
   * logged and yields an empty array instead of a failed Task.
   */
  override def get(user: User): Task[Json] =
    for {
      filter  <- getAccessFilter(user)
      info    <- UserRoleInfo2.load
      ssMap   <- loadSnapshots()
      reply   <- cltn.findO(Filters.and(filter, DocumentManager2.exists(uniqueKey)), FindOptions.sorts(Sorts.ascending("name"))).toListL
      json    <- Task.now {
        parse(reply.map(doc => augment(ssMap, URAugment2(info, doc)).toJson()).mkString("[", ",\n", "]")) match {
          case Left(err) =>
            log.error(s"Error parsing BSON json output: $err")
            Json.fromValues(List.empty)
          case Right(json) => json
        }
      }
    } yield json

  /**
   * A missing snapshotId or an id absent from the map gives an empty snapshotName, from the
   * defaults of `SnapshotInfo`.
   */
  def augment(snapshots: Map[String, SnapshotInfo], doc: Document): Document = {
    val snapshot = doc.get[BsonString]("snapshotId").flatMap(t => snapshots.get(t.getValue)).getOrElse(SnapshotInfo())
    doc.updated("snapshotName", BsonString(snapshot.name))
  }

  /**
   * A reply that is not an array gives an empty map. Entries without a string _id or name are
   * skipped.
   */
  def loadSnapshots(): Task[Map[String, SnapshotInfo]] =
    for {
      j       <- module.snapshotsManager.get()
    } yield {
      j.asArray.map { arr =>
        arr.toList.flatMap { j =>
          j.hcursor.downField("_id").focus.flatMap(_.asString).flatMap { id =>
            j.hcursor.downField("name").focus.flatMap(_.asString).map { name =>
              id -> SnapshotInfo(id, name)
            }
          }
        }.toMap
      }.getOrElse(Map.empty)
    }

  /**
   * Removes snapshotName, which `augment` adds, together with ownerName and access.roleNames, so
   * that these display fields are not written back by a user save.
   */
  val UnAugmenter: Json => Json = { json =>
    JsonProcessor.run(List(
      Remove(JsonPath("snapshotName")),
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames"))
    ), json)
  }

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    super.save(user, UnAugmenter(json))
  }

  /**
   * Only replaces an existing document and never inserts one. A document without an id fails.
   * Errors from id or key extraction are returned unchanged. On success the input JSON is returned
   * as given.
   */
  def save(json: Json): Task[Either[LogMessage, Json]] = {
    val doc = Document(json.noSpaces)
    val mRes: Either[LogMessage, (Option[BsonString], BsonValue)] = for {
      optId <- extractId(doc)
      key   <- extractKey(doc)
    } yield (optId, key)
    mRes match {
      case Left(msg) => Task.now(Left(msg))
      case Right((optId, key)) =>
        optId match {
          case Some(id) => for {
            err <- update(id, key, doc)
          } yield {
            err match {
              case LogMessage.None => Right(json)
              case nOk => Left(nOk)
            }
          }
          case None => Task.now(Left(LogMessage.Error("Save failed id not found")))
        }
    }
  }

  /**
   * Any exception from the replace becomes an `ErrorExplanation` message. Otherwise the result is
   * `LogMessage.None` as soon as `replaceOneT` completes.
   */
  def update(id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    val ret = for {
      _   <- logInfo(s"updating $key")
      _   <- cltn.replaceOneT(Filters.and(UUIDDocumentManager2.withId(id), DocumentManager2.exists(uniqueKey)), doc)
    } yield LogMessage.None
    ret.onErrorHandle { ex =>
      ErrorExplanation("Update failed", com.alvator.mongodb.BsonUtils.asString(key), ex)
    }
  }

  /**
   * The rename runs before the inherited delete, and the cleanup runs after it. The returned
   * message comes from the inherited delete. A failed or impossible rename is only logged, so it
   * does not stop the delete.
   */
  override def delete(user: User, uuid: String): Task[LogMessage] =
    for {
      _     <- renameSiteDeployDirectory(user, SiteId(uuid), isDelete=true)
      res   <- super.delete(user, uuid)
      _     <- cleanDeletedDeployDirectories()
    } yield res

  override def undelete(user: User, uuid: String): Task[LogMessage] =
    for {
      res   <- super.undelete(user, uuid)
      _     <- renameSiteDeployDirectory(user, SiteId(uuid), isDelete=false)
    } yield res

  // Moves the site's deployed snapshot directory to or from its "_deleted" name
  def renameSiteDeployDirectory(user: User, siteId: SiteId, isDelete: Boolean): Task[Unit] = {
    (for {
      // If any step yields None, nothing is renamed and an error is logged.
      site <- OptionT(module.sitesManager.getById(user, siteId, ignoreUniqueKey=true))
      name <- OptionT(Task.now(Lenses.Name.getOption(site)))
      // The site's snapshotId is used to load the snapshot, and that snapshot's own snapshotId
      // names the directory.
      siteSnapshotId <- OptionT(Task.now(Lenses.SnapshotId.getOption(site).map(SnapshotId(_))))
      snapshot <- OptionT(module.snapshotsManager.getById(user, siteSnapshotId))
      snapshotId <- OptionT(Task.now(Lenses.SnapshotId.getOption(snapshot).map(SnapshotId(_))))
    } yield (name, snapshotId)).value.map {
      case Some((name, SnapshotId(snId))) =>
        // Example: deleting site "blog" with snapshot "s1" moves baseDir/blog-snapshot-s1 to
        // blog-snapshot-s1_deleted, and undelete moves it back.
        val (fromPostfix, toPostfix) = if (isDelete) ("", "_deleted") else ("_deleted", "")
        val from: File = baseDir.resolve(name + "-snapshot-" + snId + fromPostfix).toFile
        val to: File = baseDir.resolve(name + "-snapshot-" + snId + toPostfix).toFile
        log.info(s"rename site directory from $from to $to")
        Try(from.renameTo(to)) match {
          // Setting the modification time on delete starts the five-minute expiry from the
          // deletion. Otherwise an old deployed directory would be removed by the cleanup that
          // `delete` runs right afterwards, leaving no time to undelete.
          case Success(ok) => if (!ok) log.warn("Rename failed") else if (isDelete) { to.setLastModified(System.currentTimeMillis()); () }
          case Failure(ex) => log.error(s"Rename failed: $ex")
        }
      case None => log.error(s"snapshotId not found for site ${siteId.value}")
    }
  }

  // Removes "_deleted" directories last modified more than five minutes ago
  def cleanDeletedDeployDirectories(): Task[Unit] = {
    val expire: Instant = Instant.now.minus(5, ChronoUnit.MINUTES)
    // `listFiles` returns null when baseDir is missing or unreadable; that case is treated as no
    // directories.
    Option(baseDir.toFile.listFiles(f => f.isDirectory && f.getName.endsWith("_deleted"))).getOrElse(Array.empty[File]).foreach { f =>
      // Directories whose modification time cannot be read are skipped and kept.
      Try(Files.getLastModifiedTime(f.toPath).toInstant).foreach { c =>
        // Only directories last modified more than five minutes before this call are removed.
        if (c.isBefore(expire)) {
          log.info(s"clean deleted directory $f")
          Util.deleteDir(f)
        }
      }
    }
    // The directory scan and removals run eagerly when this method is called, not when the
    // returned Task is run.
    Task.now(())
  }
}
