/*
 * Reads CMS page, group and site documents from MongoDB collections and turns them into Page,
 * Group and Site values for the page designer. Groups load in two steps: group records are read
 * first, then enabled pages whose group field holds one of their ids are fetched and sorted into
 * them. Only the highest contentVersion of each page name is kept. Documents missing a required
 * field are dropped silently. Only loadGroups and loadSites turn failures into a logged Left
 * message; the other queries let errors propagate.
 */
package ambience.cms.designer.db

import ambience.cms.Lenses.{I18nList, ItemType, Items, Template}
import ambience.cms.{Collections, Group, Page, Site}
import ambience.module.UserDB.User
import cats.syntax.option._
import cats.syntax.either._
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.codex.CodexFilter._
import io.circe.Json
import io.circe.parser.{parse => parseJson}
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object PageDesignerCodex extends DesignerCodex with LoggingHelper2 {

  final case class GroupInfo(id: String, name: String, urlPrefix: String, i18nCategory: String)

  override val artifactName: String = "CMSPages"

  override val collectionT: Task[CodexCollection] = Collections.pagesT

  val NameExists: Exists = Exists("name")

  /**
   * Any failure in either step is logged and reduced to a fixed Left message, so callers never see
   * the exception.
   */
  def loadGroups(user: User): Task[Either[String, List[Group]]] =
    getGroupInfoList()
      .flatMap(getGroups)
      .map(Right(_))
      .onErrorHandle { ex =>
        log.error(s"Error loading groups: $ex", ex)
        Left("Error loading Groups")
      }

  def getGroups(infoList: List[GroupInfo]): Task[List[Group]] = {
    import org.mongodb.scala.bson.BsonString

    val filters = And(UniqueKeyExists, Enabled, In("group", infoList.map(_.id).map(BsonString(_)).toSet))

    for {
      collection <- collectionT
      docs <- collection.findO(filters).toListL

      pages = docs.flatMap(buildPage)

    } yield
      // Output keeps infoList order, and a group with no matching pages still appears with an
      // empty page list. Example: versions 1 and 3 of page "home" in group g1 leave only version
      // 3.
      infoList.map { info =>
        val pageList = pages
          .filter(_.group == info.id)
          .groupBy(_.name)
          .flatMap { case (_, versions) =>
            // keep only the latest version of each page
            versions.maxByOption(_.version)
          }
          .toList

        Group(info.id, info.name, info.urlPrefix, pageList)
      }
  }

  /**
   * The result order comes from a groupBy map, so it does not follow the document order.
   */
  def getPagesByTemplate(template: String): Task[List[Page]] = {
    import org.mongodb.scala.bson.BsonString

    val filters = And(UniqueKeyExists, Enabled, Eq("template", BsonString(template)))

    for {
      collection <- collectionT
      docs <- collection.findO(filters).toListL
    } yield
      docs.flatMap(buildPage)
        .groupBy(_.name)
        .flatMap { case (_, versions) =>
          // keep only the latest version of each page
          versions.maxByOption(_.version)
        }
        .toList
  }

  /**
   * Groups lacking _id, name or urlPrefix are skipped, urlPrefix is trimmed, and a missing
   * i18nCategory becomes an empty string.
   */
  def getGroupInfoList(): Task[List[GroupInfo]] = {
    import org.mongodb.scala.bson.BsonString

    val filters = CodexFilter.And(NameExists, Enabled)

    for {
      collection <- Collections.groupsT
      docs <- collection.findO(filters).toListL
    } yield
      for {
        g         <- docs
        id        <- g.get[BsonString]("_id")
        name      <- g.get[BsonString]("name")
        urlPrefix <- g.get[BsonString]("urlPrefix")
      } yield GroupInfo(
        id.getValue,
        name.getValue,
        urlPrefix.getValue.trim,
        g.get[BsonString]("i18nCategory").map(_.getValue).getOrElse("")
      )
  }

  def loadSites(user: User): Task[Either[String, List[Site]]] = {
    val filters = CodexFilter.And(NameExists, Enabled)

    (for {
      collection <- Collections.sitesT
      docs <- collection.findO(filters).toListL

      sites = for {
        d    <- docs
        site <- buildSite(d)
      } yield site

    } yield sites.asRight[String]).onErrorHandle { ex =>
      log.error(s"Error loading sites: $ex", ex)
      Left("Error loading Sites")
    }
  }

  /**
   * With no template or an empty one, the result is Nil even if the page has its own entries. If
   * the template fails to load, the page's own list is used.
   */
  def loadI18NPropertyList(user: User, page: Json): Task[List[String]] =
    Template.getOption(page) match {
      case Some(template: String) if template.nonEmpty =>
        TemplateDesignerCodex.loadByName(user, template) map {
          case Left(msg) =>
            log.error(msg)
            extractList(page)

          case Right(templateJson) => // add template's list to page's
            (extractList(templateJson) ++ extractList(page)).distinct
        }

      case _ =>
        Task.now(Nil)
    }

  /**
   * The seven fields read in the for-comprehension are required. A missing privilege becomes "",
   * and a missing csp becomes "full".
   */
  def buildPage(d: Document): Option[Page] = {
    import org.mongodb.scala.bson.{BsonInt32, BsonString}

    for {
      id       <- d.get[BsonString]("_id")
      name     <- d.get[BsonString]("name")
      version  <- d.get[BsonInt32]("contentVersion")
      group    <- d.get[BsonString]("group")
      url      <- d.get[BsonString]("urlMapping")
      pageName <- d.get[BsonString]("urlPageName")
      template <- d.get[BsonString]("template")

      // The whole document is re-serialised to JSON for the lens lookup; if parsing fails, an
      // empty object yields an empty list.
      i18nList = extractList(parseJson(d.toJson()).getOrElse(Json.obj()))

    } yield Page(
      id.getValue,
      name.getValue,
      version.getValue,
      group.getValue,
      url.getValue,
      pageName.getValue,
      template.getValue,
      d.get[BsonString]("privilege").map(_.getValue).getOrElse(""),
      d.get[BsonString]("csp").map(_.getValue).getOrElse("full"),
      i18nList
    )
  }

  /**
   * Uses the first item typed "root" and splits its text on newlines, trimming each entry. For
   * example, " a\n\nb " gives List("a", "", "b"), since blank lines stay as empty strings. Any
   * missing piece gives Nil.
   */
  def extractList(json: Json): List[String] =
    (for {
      items    <- Items.getOption(json)
      root     <- items.find(j => ItemType.getOption(j).contains("root"))
      text     <- I18nList.getOption(root)
      list = text.split('\n').map(_.trim).toList

    } yield list).getOrElse(Nil)

  /**
   * Documents lacking _id, name or urlPrefix yield None, and loadSites drops them.
   */
  def buildSite(d: Document): Option[Site] = {
    import org.mongodb.scala.bson.BsonString

    for {
      id        <- d.get[BsonString]("_id")
      name      <- d.get[BsonString]("name")
      urlPrefix <- d.get[BsonString]("urlPrefix")

    } yield Site(id.getValue, name.getValue, urlPrefix.getValue.trim)
  }

}
