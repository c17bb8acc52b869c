/*
 * Reads CMS groups, pages and templates from MongoDB collections and returns them as raw BSON
 * documents, circe Json or Page summaries. A page lookup turns a URL path into a (urlPageName,
 * contentVersion) pair, resolves the group name to its string _id, then queries pages by group,
 * name and version. Each chain runs in OptionT over Task, so the first missing document or field
 * ends it with None. Lookups that find nothing yield None or an empty list rather than an error.
 */
package ambience
package cms
package designer
package db

import cats.data.OptionT
import ambience.module.UserDB.User
import cats.implicits._
import ambience.cms.Collections.{groupsT, pagesT, templatesT}
import ambience.cms.Util.getLatestVersions
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter._
import com.alvator.codex.CodexFindOptions.{Descending, sorts}
import io.circe.Json
import io.circe.parser._
import monix.eval.Task
import org.mongodb.scala.bson._

object RuntimeCodex extends LoggingHelper2 {
  /**
   * Every query adds one of these filters, so documents lacking the key field are never matched.
   */
  val GroupExists    = Exists("name")
  val PageExists     = Exists("uniqueKey")
  val TemplateExists = Exists("uniqueKey")

  def loadPage(
    user: User,
    groupName: String,
    path: String,
  ): Task[Option[Json]] =
    loadPageDoc(user, groupName, path).map {
      case Some(doc) =>
        // A document whose JSON fails to parse is logged and reported as None, the same as a page
        // that does not exist.
        parse(doc.toJson) match {
          case Left(err) =>
            log.error(s"Error loading page ${err.getMessage}")
            None
          case Right(json) =>
            Some(json)
        }
      case None => None
    }

  def loadPageDoc(
    user: User,
    groupName: String,
    path: String,
  ): Task[Option[Document]] = {
    // For "/shop/about-v3" this gives name "about" and version 3; an unparseable version becomes
    // -1 and then only matches pages stored with contentVersion -1.
    val (name, version) = getNameAndVersion(path)
    val vFilter         = Eq("contentVersion", version)
    val pnFilter        = Eq("urlPageName", name)

    (for {
      grpsCol <- OptionT.liftF(groupsT)
      grpDoc <-
        OptionT(
          grpsCol
            .findO(And(GroupExists, Eq("name", BsonString(groupName))))
            .firstOptionL,
        )
      // The group's _id must be a BSON string; any other type ends the lookup with None.
      id <- OptionT(Task.now(grpDoc.get[BsonString]("_id")))
      pagesCol <- OptionT.liftF(pagesT)
      optDoc <-
        OptionT(
          pagesCol
            .findO(And(PageExists, Eq("group", id), pnFilter, vFilter))
            .firstOptionL,
        )
    } yield optDoc).value
  }

  def loadTemplate(user: User, id: String): Task[Option[Json]] =
    loadTemplateDoc(user, Some(id)).map {
      case Some(doc) =>
        parse(doc.toJson) match {
          case Left(err) =>
            log.error(s"Error loading template id:$id ${err.getMessage}")
            None
          case Right(json) =>
            Some(json)
        }
      case None => None
    }

  def loadTemplateDoc(
    user: User,
    templateId: Option[String],
  ): Task[Option[Document]] =
    templateId match {
      case Some(id) =>
        (for {
          templatesCol <- OptionT.liftF(templatesT)
          optDoc <-
            OptionT(
              templatesCol
                .findO(And(TemplateExists, Eq("_id", BsonString(id))))
                .firstOptionL,
            )
        } yield optDoc).value
      // With no id the collection is not queried at all.
      case None => Task.none
    }

  def loadTemplateDocByName(
    user: User,
    name: Option[String],
  ): Task[Option[Document]] =
    name match {
      case Some(templateName) =>
        (for {
          templatesCol <- OptionT.liftF(templatesT)
          optDoc <-
            OptionT(
              templatesCol
                .findO(
                  And(TemplateExists, Eq("name", BsonString(templateName))),
                  sorts(Descending("contentVersion")),
                )
                .firstOptionL,
            )
        } yield optDoc).value
      case None => Task.none
    }

  def loadGroupPageInfoList(
    user: User,
    groupName: String,
  ): Task[List[Page]] =
    (for {
      grpsCol <- OptionT.liftF(groupsT)
      grpDoc <-
        OptionT(
          grpsCol
            .findO(And(GroupExists, Eq("name", BsonString(groupName))))
            .firstOptionL,
        )
      // The id is unwrapped to a String here and rewrapped as BsonString in the page filter below.
      id <- OptionT(Task.now(grpDoc.get[BsonString]("_id").map(_.getValue)))
      pagesCol <- OptionT.liftF(pagesT)
      docs <-
        OptionT.liftF(
          pagesCol.findO(And(PageExists, Eq("group", BsonString(id)))).toListL,
        )
    } yield docs.flatMap(buildGroupPageInfo))
      .value
      .map(_.getOrElse(List.empty))
      .map(pages => getLatestVersions(pages))

  def buildGroupPageInfo(doc: Document): Option[Page] =
    for {
      id          <- doc.get[BsonString]("_id")
      name        <- doc.get[BsonString]("name")
      group       <- doc.get[BsonString]("group")
      pageName    <- doc.get[BsonString]("urlPageName")
      // contentVersion must be stored as Int32; a page with the field as another numeric type is
      // skipped.
      contVersion <- doc.get[BsonInt32]("contentVersion")
    } yield Page(
      id.getValue,
      name.getValue,
      contVersion.getValue,
      group.getValue,
      "",
      pageName.getValue,
    )

  def loadPageInfoList(user: User): Task[List[Page]] =
    (for {
      pagesCol <- OptionT.liftF(pagesT)
      gMap     <- OptionT.liftF(loadGroupMap())
      docs <-
        OptionT.liftF(
          pagesCol
            .findO(
              And(PageExists, In("group", gMap.keys.map(_.value).map(BsonString(_)).toSet)),
            )
            .toListL,
        )
    } yield docs).value
      .map {
        case Some(docs) =>
          getLatestVersions(docs.flatMap(buildGroupPageInfo))
        case None => List.empty
      }

  def loadGroupMap(): Task[Map[GroupId, GroupName]] =
    groupsT
      .flatMap(_.findO(And(GroupExists)).toListL)
      .map(
        _.flatMap(d =>
          for {
            idB   <- d.get[BsonString]("_id")
            nameB <- d.get[BsonString]("name")
          } yield (GroupId(idB.getValue), GroupName(nameB.getValue)),
        ).toMap,
      )

  // Splits the last path segment "<name>-v<version>"; the version is -1 if it doesn't parse.
  def getNameAndVersion(path: String): (BsonString, BsonInt32) = {
    val upn       = getUrlPageName(path)
    val idx       = upn.lastIndexOf("-")
    // With no "-", idx is -1, so splitAt gives an empty name and the whole segment as the version
    // text, which parses to -1.
    val (name, v) = upn.splitAt(idx)

    (BsonString(name), BsonInt32(v.stripPrefix("-v").toIntOption.getOrElse(-1)))
  }

  def getUrlPageName(path: String): String = {
    val idx = path.lastIndexOf("/")
    if (idx == -1)
      path
    else
      // Taking everything after the last "/" means a path ending in "/" yields an empty page name.
      path.substring(idx, path.length).drop(1)
  }
}
