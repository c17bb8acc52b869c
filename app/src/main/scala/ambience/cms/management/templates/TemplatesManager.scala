/*
 * Stores CMS templates as documents in the "CMSTemplates" Mongo collection and serves them back as
 * circe Json, sorted by name. Reads convert each BSON document to Json text and parse it, dropping
 * any document that fails to parse. Saving a template that already has an _id first loads the
 * stored version, keeps its content fields, and then either saves a new versioned copy, renames
 * references in pages, or both. Every insert goes through augmentVersion, so contentVersion is
 * always one past the highest stored version for that name.
 */
package ambience.cms.management.templates

import ambience.cms.management.CMSManagementModule
import ambience.cms.management.HREFUpdater.Provider
import ambience.cms.{Lenses, TemplateInfo, TemplateName}
import ambience.framework.DocumentManager2.exists
import ambience.framework.UUIDDocumentManager2.owner
import ambience.framework._
import ambience.module.UserDB.User
import cats.data.EitherT
import com.alvator.api.AuditAPI
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.{BsonInt32, BsonValue}
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Projections, Sorts}

class TemplatesManager (module: CMSManagementModule)
  extends AuditedUUIDDocumentManager2 with LoggingHelper2 with TemplatesNameUpdater with Provider {
  lazy val clock: com.alvator.arch.Clock = com.alvator.arch.Elixir.get[com.alvator.arch.Clock]
  
  val exeCxt     : Scheduler               = Scheduler.global
  /**
   * Lazy, so the collection is only looked up on first use, after the module's Mongo database is
   * available.
   */
  lazy val cltn      : RichMongoCollection  = new RichMongoCollection(module.mongoDB.database.getCollection("CMSTemplates"))
  lazy val uniqueKey : String               = "uniqueKey"
  lazy val extension : String               = ".cms-template.json"
  val auditAppender: AuditAPI.AuditAppender = module.auditAppender
  val auditComponent: AuditAPI.Component    = module.AuditComponent

  def removeId(json: Json): Json = JsonProcessor.run(Remove(JsonPath("_id")))(json)

  def deleteAll(user: User, uuids: Set[String]): Task[Either[LogMessage, Unit]] = {
    // An empty uuids set gives an empty $in, which matches nothing, so the delete removes no
    // documents.
    val in = Filters.in("_id", uuids.toSeq.map(BsonString(_)): _*)
    val ret = for {
      _ <- logInfo(s"deleting $uuids")
      // The owner filter limits the delete to the caller's documents; ids owned by others are
      // skipped without an error.
      _ <- cltn.deleteManyT(Filters.and(in, owner(user)))
    } yield Right(())

    // Any failure from logging or the delete turns into the same Left, so the cause is not passed
    // on.
    ret.onErrorRecover { case _ => Left(LogMessage.Error("DeleteAll failed"))}
  }

  def get(user: User, names: Set[TemplateName]): Task[List[Json]] = {
    val idsFilter = Filters.in("name", names.map(n => BsonString(n.value)).toList: _*)
    for {
      // The user argument is not used; documents that fail to parse are dropped rather than
      // reported.
      res <- cltn
        .findO(Filters.and(exists(uniqueKey), idsFilter), FindOptions.sorts(Sorts.ascending("name")))
        .toListL
        .map(
          _.map(_.toJson)
            .flatMap(parse(_).toOption)
        )
    } yield res
  }

  override def getAll(user: User): Task[List[Json]] = {
    for {
      info <- UserRoleInfo2.load
      // Unlike get(user), no access filter is applied here; each document is only augmented with
      // the loaded role info before parsing.
      res  <- cltn
        .findO(Filters.and(exists(uniqueKey)), FindOptions.sorts(Sorts.ascending("name")))
        .toListL
        .map(
          _.flatMap(d => parse(URAugment2(info, d).toJson).toOption)
        )
    } yield res
  }

  def getByNames(user: User, names: Set[String]): Task[List[Json]] = {
    val namesFilter = Filters.in("name", names.map(n => BsonString(n)).toList: _*)
    for {
      res <- cltn
        .findO(Filters.and(exists(uniqueKey), namesFilter), FindOptions.sorts(Sorts.ascending("name")))
        .toListL
        .map(
          _.map(_.toJson)
            .flatMap(parse(_).toOption)
        )
    } yield res
  }

  /**
   * Removes ownerName and access.roleNames before save passes Json to standardSave, so these
   * fields are not stored.
   */
  val UnAugmenter: Json => Json = {
    val actions = List(
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames"))
    )
    j => JsonProcessor.run(actions, j)
  }

  def get(user: User): Task[Json] =
    for {
      filter <- URFilter2.getAccessFilter(user)
      info  <- UserRoleInfo2.load
      // Leaves out the heavy content fields, so this listing returns summaries rather than full
      // templates.
      fOpts  = FindOptions(
                 Some(Projections.exclude("items", "properties", "nextIndex", "access",
                                          "enabled", "history", "lastModifiedBy")),
                 Some(Sorts.ascending("name"))
               )
      reply <- cltn.findO(Filters.and(exists(uniqueKey), filter), fOpts).toListL
    } yield
      // The documents are joined into one JSON array string and parsed once, so a single bad
      // document empties the whole result, logged as an error.
      parse(reply.map(d => URAugment2(info, d).toJson).mkString("[", ",\n", "]")) match {
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          Json.fromValues(List())
        case Right(json) => json
      }

  override def get(user: User, uuid: String): Task[Option[Json]] =
    cltn
      .findO(Filters.eq("_id", BsonString(uuid)))
      .firstOptionL
      .map(_.flatMap(doc => parse(doc.toJson).toOption))

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] =
    json.as[TemplateInfo].toOption match {
      case Some(templateInfo) =>
        templateInfo._id match {
          case Some(id) =>
            (for {
              // The EitherT chain stops at the first Left; a missing stored version or one that
              // fails to decode ends the save.
              oldVersionJson <- EitherT(getOldVersion(user, id))
              oldVersion     <- EitherT(toPageInfo(oldVersionJson))
              mergedJson      = merge(oldVersionJson, json)
              res            <- EitherT{
                // With the same name a new version is saved. With a rename, pages are updated, and
                // a new version is saved only if newVersionRequired says so. Otherwise only the
                // page references change and the merged Json is returned without a write.
                if (templateInfo.name == oldVersion.name) saveNewVersion(user, mergedJson)
                else if (TemplateInfo.newVersionRequired(oldVersion, templateInfo)) saveNewVersionAndUpdateNames(user, mergedJson, oldVersion.name, templateInfo.name)
                else saveUpdateNames(user, mergedJson, oldVersion.name, templateInfo.name)
              }
            } yield res).value
          // No _id means a fresh template, so it goes straight to the plain save.
          case None => standardSave(user, UnAugmenter(json))
        }
      case None =>
        log.info(s"TemplateInfo encode failed:$json")
        Task.now(Left(LogMessage.Error("TemplateInfo encode failed")))
    }

  def getOldVersion(user: User, id: String): Task[Either[LogMessage, Json]] = get(user, id).map(_.toRight(LogMessage.Error("old version not found")))

  def toPageInfo(json: Json): Task[Either[LogMessage, TemplateInfo]] = Task(json.as[TemplateInfo].toOption.toRight(LogMessage.Error(s"failed to encode to PageInfo: $json")))

  def merge(oldPage: Json, newPage: Json): Json = {
    val keep = "items" :: "properties" :: "nextIndex" :: "access" :: "enabled" :: "history" :: "lastModifiedBy" :: Nil
    // Picks only the kept content fields from the stored version; a non-object old value gives an
    // empty object.
    val that = oldPage.asObject.map(_.filterKeys(keep.contains).toJson).getOrElse(Json.obj())
    // deepMerge lets the argument win, so stored fields override incoming ones. For example, old
    // items [a] and new items [b] merge to items [a].
    newPage.deepMerge(that)
  }

  def saveNewVersion(user: User, json: Json): Task[Either[LogMessage, Json]] =
    // Removing _id makes the merged template reach standardSave the same way as a template with no
    // _id.
    logInfo("saveNewVersion called") >> standardSave(user, UnAugmenter(removeId(json)))

  def saveNewVersionAndUpdateNames(user: User, json: Json, oldName: String, newName: String): Task[Either[LogMessage, Json]] =
    logInfo("saveNewVersionAndUpdateNames called") >> {
      log.info("New Version Required")
      (for {
        _ <- EitherT(Task.now(Right(()).withLeft[LogMessage]))
        // Page references are renamed before the save, so if the rename fails nothing is saved.
        _ <- EitherT(updateTemplates(module.pagesManager, user, oldName, newName))
        res <- EitherT(standardSave(user, UnAugmenter(removeId(json))))
      } yield res).value
    }

  def saveUpdateNames(user: User, json: Json, oldName: String, newName: String): Task[Either[LogMessage, Json]] =
    logInfo("saveUpdateNames called") >> (for {
      // Replaces the rename's result with the merged Json; this path writes no template document.
      res <- EitherT(updateTemplates(module.pagesManager, user, oldName, newName)
        .map(_.map(_ => json)))
    } yield res).value

  def standardSave(user: User, json: Json): Task[Either[LogMessage, Json]] =
    super.save(user, json)

  override def update(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    val doc = Document(json.noSpaces)
    (for {
      optId <- extractId(doc)
      key <- extractKey(doc)
    } yield (optId, key)) match {
      case Left(msg) => Task.now(Left(msg))
      case Right((optId, key)) => optId match {
        case Some(id) =>
          super.update(user, id, key, doc).map(Left(_))
        case None =>
          Task.now(Left(LogMessage.Error("Update failed 'No _id found'")))
      }
    }
  }

  def addWithUUID(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    val ret =
      for {
        _        <- logInfo(s"inserting $key")
        // Owner and lastModified are set before augmentVersion adds contentVersion, and the fully
        // stamped document is what gets inserted and returned.
        finalDoc <- augmentVersion(user, doc.updated("owner" -> BsonString(user.id), "lastModified" -> BsonDateTime(clock.now)))
        _        <- cltn.insertOneT(finalDoc)
      } yield Right(finalDoc)

    // Insert or versioning errors become an ErrorExplanation Left instead of failing the Task.
    ret.onErrorHandle(ex => Left(ErrorExplanation("Add failed", ex)))
  }

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    for {
      finalDoc <- EitherT.right(augmentVersion(user, doc))
      res      <- EitherT(super.add(user, key, finalDoc))
    } yield res
  }.value

  override def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    for {
      name    <- Task(doc.get[BsonString]("name").map(_.getValue).getOrElse(""))
      info    <- get(user, id.getValue)
      oldName  = info.flatMap(Lenses.Name.getOption).getOrElse("")
      // Only a rename bumps the version, and the number comes from the new name's history. For
      // example, renaming to "footer" when "footer" already has version 2 stores contentVersion 3.
      // A missing name reads as "" on both sides, so it does not count as a rename.
      updated <- if (name != oldName) {
        for {
          version <- getNextVersion(user, name).map(_.getOrElse(1))
          updated <- super.update(user, id, key, doc.updated("contentVersion", version))
        } yield updated
      } else super.update(user, id, key, doc)
    } yield updated
  }

  def augmentVersion(user: User, doc: Document): Task[Document] = {
    for {
       name     <- Task(doc.get[BsonString]("name").map(_.getValue).getOrElse(""))
       // A name with no stored documents, or whose top contentVersion is not a BsonInt32, starts
       // at version 1.
       next     <- getNextVersion(user, name).map(_.getOrElse(1))
       _        <- logInfo(s"$doc Template '$name' setting version: $next")
       finalDoc <- Task(doc.updated("contentVersion", next))
    } yield finalDoc
  }

  def getNextVersion(user: User, name: String): Task[Option[Int]] = {
    val nf = Filters.eq("name", BsonString(name))
    for {
      // A descending sort on contentVersion makes the first document the highest version. For
      // example, stored versions 1 and 3 give Some(4).
      optDoc <- cltn.findO(nf, FindOptions.sorts(Sorts.descending("contentVersion"))).firstOptionL
      res     = optDoc.flatMap(doc => doc.get[BsonInt32]("contentVersion")).map(_.getValue + 1)
    } yield res
  }

  def getTemplateNames(user: User): Task[List[String]] =
    for {
      docs <- cltn.findO(
          exists(uniqueKey),
          FindOptions(
            Some(Projections.include("name")),
            Some(Sorts.ascending("name"))
          ))
          .toListL
    } yield docs.flatMap(_.get[BsonString]("name").map(_.getValue)).distinct

  override def filenameExtractor(json: Json): String = {
    val name    = json.hcursor.downField("name").focus.flatMap(_.asString).getOrElse("unknown")
    val version = json.hcursor.downField("contentVersion").focus.flatMap(_.asNumber.flatMap(_.toInt)).getOrElse(1).toString
    // A template named "header" with contentVersion 3 gives "header-v3.cms-template.json"; a
    // missing name or version falls back to "unknown" or 1.
    s"$name-v$version$extension"
  }

}
