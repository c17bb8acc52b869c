/*
 * Manages theme documents in the "Theme" collection and their web files in the "Web" collection,
 * adding theme-specific rules on top of the generic DocManager operations. Listing loads user role
 * info and fetches existing themes. It then puts user names in place of modifier ids, marks each
 * theme downloadable when it has web files, and returns one JSON array. Delete, undelete, add and
 * activate change the database first and then reload the theme API cache. Adding an active theme,
 * or activating one, first clears the active flag on every document in the collection.
 */
package ambience.themes.management

import ambience.framework.{URAugment2, UserRoleInfo2}
import ambience.theme.{ThemeId, ThemeName}
import ambience.module.UserDB.User
import ambience.themes.designer.{DBUtil, ThemeAPI}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.codex.CodexFindOptions
import com.alvator.codex.CodexFindOptions.{Ascending, Sorts}
import io.circe.{Json, parser}
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonString, BsonValue}
import com.alvator.codex.{CodexCollection as Cltn, *, given}

import java.util.UUID

object ThemeManager {

  /**
   * Runs URAugment2 first, then resolves lastModifiedBy on its output.
   */
  def Augment(ugInfo: UserRoleInfo2.Info, doc: Document): Document =
    AugmentLastModifiedBy(ugInfo, URAugment2(ugInfo, doc))

  /**
   * Returns the document unchanged when lastModifiedBy is absent or not a string, or when its id
   * is not in ugInfo.users; a known id is replaced by that user's name.
   */
  def AugmentLastModifiedBy(ugInfo: UserRoleInfo2.Info, doc: Document): Document =
    doc
      .get[BsonString]("lastModifiedBy")
      .map(id =>
        ugInfo.users.get(UserRoleInfo2.UserId(id.getValue)) match {
          case Some(un) => doc.updated("lastModifiedBy" -> BsonString(un.name))
          case _        => doc
        }
      )
      .getOrElse(doc)

}

class ThemeManager extends DocManager with LoggingHelper2:
  import DocManager.*

  implicit lazy val scheduler: Scheduler = Scheduler.global

  /**
   * Web documents are tied to a theme through their themeId field.
   */
  override lazy val cltnT: Task[Cltn] = ThemesModule.codexDB.getCodexCollection("Theme")
  lazy val webcltnT: Task[Cltn]       = ThemesModule.codexDB.getCodexCollection("Web")

  lazy val themeAPI: ThemeAPI = ThemesModule.themeAPI

  /**
   * A Web document counts as a web file only if it has a "path" field; copying and counting both
   * rely on this filter.
   */
  def webExists(): CodexFilter = CodexFilter.Exists("path")

  /**
   * The user argument is not read. The uniqueKey sort only orders the fetch, because
   * augmentCanDownload sorts the result by name again.
   */
  def get(user: User): Task[Json] = for {
    cltn <- cltnT
    info <- UserRoleInfo2.load
    docs <- cltn
              .findO(
                DocManager.themeExists(),
                CodexFindOptions.sorts(Sorts(Ascending(uniqueKey)))
              )
              .toListL
    json <- augmentCanDownload(info, docs)
  } yield json

  /**
   * The theme API clean-up and cache reload run only when the base delete returns LogMessage.None;
   * any other message is passed straight back and both steps are skipped.
   */
  def delete(user: User, uuid: String): Task[LogMessage] =
    super
      .delete(uuid)
      .flatMap(lm =>
        lm match {
          case LogMessage.None =>
            for {
              _      <- themeAPI.deleteAll(user, ThemeId(uuid))
              result <- themeAPI.loadCache()
            } yield result match {
              // A Left from the cache reload becomes an error even though the database delete
              // already succeeded.
              case Left(msg) => LogMessage.Error(msg)
              case _         => LogMessage.None
            }
          case _ => Task.now(lm)
        }
      )
  /**
   * Same flow as delete, but calls undeleteAll.
   */
  def undelete(user: User, uuid: String): Task[LogMessage] =
    super
      .undelete(uuid)
      .flatMap(lm =>
        lm match {
          case LogMessage.None =>
            for {
              _      <- themeAPI.undeleteAll(user, ThemeId(uuid))
              result <- themeAPI.loadCache()
            } yield result match {
              case Left(msg) => LogMessage.Error(msg)
              case _         => LogMessage.None
            }
          case _ => Task.now(lm)
        }
      )

  override def add(
      user: User,
      key: BsonValue,
      doc: Document
  ): Task[Either[LogMessage, Document]] = {
    // this task is built but never run; its result is discarded
    for {
      cltn <- cltnT
      info <- UserRoleInfo2.load
      docs <- cltn
                .findO(
                  DocManager.themeExists(),
                  CodexFindOptions.sorts(Sorts(Ascending(uniqueKey)))
                )
                .toListL
      json <- augmentCanDownload(info, docs)
    } yield json
    // Clearing runs before super.add, so only existing documents are reset and the newly inserted
    // one keeps its active flag. A clearing failure skips the insert entirely.
    clearActive(doc).flatMap {
      case Left(log)          => Task.now(Left(log))
      case Right(themeIdOpt)  =>
        for {
          doc2   <- super.add(user, key, doc)
          update <- updateActive(themeIdOpt)
        } yield update match {
          case Left(msg) => Left(LogMessage.Error(msg))
          case Right(_)  => doc2
        }
    }
  }

  /**
   * Disabled themes are forced inactive before saving. A string _id routes to update; a missing or
   * non-string _id routes to add.
   */
  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    val j2       = setActiveFalseOnDisable(json)
    val doc      = Document(j2.noSpaces)
    val unpacked = for {
      optId <- extractId(doc)
      key   <- extractKey(doc)
    } yield optId -> key

    // Errors from extractId or extractKey end the call before any database access.
    unpacked match {
      case Left(msg)                       => Task.now(Left(msg))
      case Right((optId, key)) =>
        optId match {
          case Some(id: BsonString) =>
            update(user, id, key, doc).map(msg => Left(msg))
          case _                    =>
            add(user, key, doc).map(reply => reply.map(docToJson))
        }
    }
  }

  /**
   * All documents are set inactive, then the given id is set to active only if its enabled field
   * is true, so an unknown or disabled id leaves no theme active.
   */
  def activate(
      user: User,
      id: String,
      active: Boolean
  ): Task[Either[LogMessage, Unit]] = {
    val ts          = DBUtil.now()
    val enabledTrue = CodexFilter.Eq("enabled", BsonBoolean(true))
    val updateFalse = CodexUpdate.Set("active", BsonBoolean(false))
    val updates     = List(
      CodexUpdate.Set("active", BsonBoolean(active)),
      CodexUpdate.Set("lastModifiedBy", BsonString(user.name)),
      CodexUpdate.Set("lastModified", BsonDateTime(ts))
    )
    for {
      cltn   <- cltnT
      _      <- cltn.updateManyT(CodexFilter.All, updateFalse)
      _      <- cltn.updateOneT(
                  CodexFilter.And(enabledTrue, CodexFilter.Eq("_id", BsonString(id))),
                  CodexUpdate.Combine(updates: _*)
                )
      // onErrorRecover wraps only the cache reload, so it catches exceptions from that step alone.
      result <- updateActive(None)
                  .map[Either[LogMessage, Unit]](_.left.map(msg => LogMessage.Error(msg)))
                  .onErrorRecover(ex =>
                    Left(LogMessage.ErrorEx(s"Active failed", ex))
                  )
    } yield result
  }

  /**
   * Returns Right(None) with no database call when active is missing or false. Otherwise it
   * returns the document's _id as a ThemeId, or None when _id is absent or not a string.
   */
  def clearActive(doc: Document): Task[Either[LogMessage, Option[ThemeId]]] = {
    val isActive = doc.get[BsonBoolean]("active").exists(_.getValue)
    if (isActive) {
      val themeIdOpt =
        doc.get[BsonString]("_id").map(_.getValue).map(ThemeId.apply)
      val update     = CodexUpdate.Set("active", new BsonBoolean(false))

      for {
        cltn   <- cltnT
        result <- cltn.updateManyT(CodexFilter.All, update)
                    .map(_ => Right(themeIdOpt))
                    .onErrorRecover(ex =>
                      Left(LogMessage.ErrorEx(s"Update failed", ex))
                    )
      } yield result
    } else Task.now(Right(None))
  }

  /**
   * Each web file of from is duplicated under a fresh random UUID with themeId set to to; the
   * originals are left in place.
   */
  def copyWebFiles(from: ThemeId, to: ThemeId): Task[Unit] = {
    def prepareDoc(doc: Document): Document =
      val id = UUID.randomUUID().toString
      doc
        .filterKeys(_ != "_id")
        .updated("_id", BsonString(id))
        .updated("themeId", BsonString(to.value))

    for {
      cltn    <- webcltnT
      docs    <- cltn
                   .findO(
                     CodexFilter.And(DocManager.withThemeId(from), webExists())
                   )
                   .toListL
      updated <- Task.now(docs.map(prepareDoc))
      // insertManyT is skipped when from has no web files, and the log then reports 0.
      _       <- if (updated.nonEmpty) cltn.insertManyT(updated) else Task.unit
    } yield log.info(
      s"Copied ${updated.size} web files from ${from} to ${to}"
    )
  }

  /**
   * Only the first document matching the name is changed by deleteAction; when nothing matches, a
   * Left error is returned.
   */
  def deleteByThemeName(themeName: ThemeName): Task[Either[LogMessage, Document]] = {
    log.info(s"deleting ${themeName.value}")
    for {
      cltn    <- cltnT
      updated <-
        cltn
          .findOneAndUpdateT(DocManager.withName(themeName), DocManager.deleteAction())
          .map(docOpt =>
            docOpt
              .map(Right(_))
              .getOrElse(
                Left(LogMessage.Error(s"No Document found for theme ${themeName}"))
              )
          )
          .onErrorRecover(ex =>
            Left(LogMessage.ErrorEx(s"Delete by name failed ${themeName}", ex))
          )
    } yield updated
  }

  /**
   * Runs one count query per document, in sequence. A document without a string _id gets count 0,
   * so canDownload is false; three web files give count 3, so it is true.
   */
  def augmentCanDownload(info: UserRoleInfo2.Info, docs: List[Document]): Task[Json] = {
    val tasks = docs
      .map(ThemeManager.Augment(info, _))
      .map(doc =>
        webFileCount(doc.get[BsonString]("_id").map(v => ThemeId(v.getValue)))
          .map(count => doc.updated("canDownload", BsonBoolean(count > 0)))
      )

    Task
      .sequence(tasks)
      .map(list => {
        // Documents without a name sort as "" and so come first. Each one is written as JSON text,
        // joined into an array string and parsed back into Json.
        val jsonStr = list
          .sortBy(_.get[BsonString]("name").map(_.getValue).getOrElse(""))
          .map(_.toJson())
          .mkString("[", ",\n", "]")
        parser.parse(jsonStr) match {
          case Left(err)     =>
            log.error(s"Error parsing BSON json output: ${err}")
            // A parse failure is logged, and an empty array is returned instead of failing the
            // Task.
            Json.fromValues(List.empty[Json])
          case Right(json)   =>
            json
        }
      })
  }

  /**
   * None returns 0 without querying the collection.
   */
  def webFileCount(themeId: Option[ThemeId]): Task[Long] = for {
    cltn  <- webcltnT
    count <-
      themeId
        .map(themeId =>
          cltn.countDocumentsT(
            CodexFilter.And(DocManager.withThemeId(themeId), webExists())
          )
        )
        .getOrElse(Task.now(0L))
  } yield count

  /**
   * Both branches reload the whole cache; the theme id is not used.
   */
  def updateActive(themeIdOpt: Option[ThemeId]): Task[Either[String, Unit]] =
    themeIdOpt match
      case None          => themeAPI.loadCache()
      case Some(themeId) => themeAPI.loadCache()

  def setActiveFalseOnDisable(j: Json): Json = {
    // A missing enabled field counts as true, so only an explicit false forces active to false. If
    // the lens cannot set active, the JSON is returned unchanged.
    val enabled = DocManager.EnabledLens.getOption(j).getOrElse(true)
    if (!enabled) {
      DocManager.ActiveLens.replaceOption(false)(j).getOrElse(j)
    } else
      j
  }
end ThemeManager
