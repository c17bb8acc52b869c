/*
 * Creates CMS snapshot records for a page group. When a record is added, it builds the content
 * JSON (blank or copied from another record) and gathers the group, its pages, their templates,
 * the site map and the user-visible pages. SnapshotBuilder then stores a snapshot from all of
 * these. The content is filled in with page privileges, CSPs, HTML templates and i18n data, then
 * saved through docRoute. Page data is read both from CMSPages Mongo documents and from the
 * group's page JSON, and each list is reduced with Util.getLatestVersions.
 */
package ambience.cms.management.snapshots

import ambience.api.Datasets
import ambience.cms.*
import ambience.cms.designer.HTMLTemplateHelper
import ambience.cms.management.groups.GroupsManager
import ambience.cms.management.pages.PagesManager
import ambience.cms.management.sites.SitesManager
import ambience.cms.management.templates.TemplatesManager
import ambience.cms.management.{CMSManagementModule, RouteBuilder}
import ambience.codex.BulkRoute
import ambience.cms.CodeLoaderHelper.codeLoaderOptions
import ambience.framework.URFilter2.getAccessFilter
import ambience.framework.{DocumentManager2, UUIDDocumentManager2, UUIDDocumentRoute2}
import ambience.module.UserDB.User
import cats.data.OptionT
import com.alvator.arch.{Clock, Elixir}
import com.alvator.gravity.{Gravity, GravityResponse}
import com.alvator.mongodb.RichMongoCollection
import com.alvator.webserver.CodeLoader.laterCodeFile
import com.alvator.webserver.I18N.Language
import io.circe.{DecodingFailure, Json}
import monix.eval.Task
import org.bson.{BsonInt32, BsonString}
import org.bson.conversions.Bson
import org.mongodb.scala.model.Filters.and

class SnapshotsRouteBuilder(
  module: CMSManagementModule,
  docManager: UUIDDocumentManager2,
  docRoute: UUIDDocumentRoute2,
  blankJsonFn: (User, Name) => Json,
  decodeFn: Json => Either[DecodingFailure, Unit],
) extends RouteBuilder(
      docManager,
      docRoute,
      BulkRoute(module.id, Collections.snapshotsT),
      blankJsonFn,
      decodeFn,
    )
    with IncludesHelper {

  override lazy val codeLoader = CodeLoaderHelper.codeLoader
  /**
   * Built from DocumentManager2.exists on uniqueKey; loadPageInfoList ANDs it with the user's
   * access filter.
   */
  val pageExists: Bson = DocumentManager2.exists("uniqueKey")

  lazy val sitesManager = new SitesManager(module)
  lazy val groupsManager = new GroupsManager(module)
  lazy val pagesCltn = new RichMongoCollection(module.mongoDB.database.getCollection("CMSPages"))
  lazy val pagesManager = new PagesManager(module)
  lazy val templatesManager = new TemplatesManager(module)

  lazy val STORE: String = SnapshotDeployHandler.STORE

  /**
   * name, group and copyFrom must all be present as strings, or the request gets a Bad json
   * response. An empty copyFrom is accepted and means start from blank content.
   */
  override def handleAdd(user: User, json: Json, language: Language): Task[GravityResponse] =
    (for {
      name     <- json.hcursor.downField("name").as[String].toOption.map(Name(_))
      groupId  <- json.hcursor.downField("group").as[String].toOption.map(GroupId(_))
      copyFrom <- json.hcursor.downField("copyFrom").as[String].toOption.map(Id(_))
    } yield (name, groupId, copyFrom)) match {
      case Some((name, groupId, copyFrom)) =>
        // The content JSON is prepared first, so a copy lookup finishes before any snapshot is
        // built.
        val cmsJsonTask = prepareNewTemplateContent(user, name.value, groupId.value, copyFrom.value)
        cmsJsonTask.flatMap { cmsJson =>
          val r = for {
            siteMap      <- sitesManager.getIdSiteMap(false)
            group        <- groupsManager.getById(user, groupId).map(_.getOrElse(Json.obj()))
            groupName    <- Task.now(Lenses.Name.getOption(group).getOrElse("Name not found"))
            i18nCategory <- Task.now(Lenses.I18nCategory.getOption(group).getOrElse(""))
            groupPages   <- pagesManager.getByGroup(user, groupId)
            // Blank template names are dropped, and the Set removes repeats, so each template is
            // fetched once.
            templatesNames <- Task.now(groupPages.flatMap(Lenses.Template.getOption).filter(_.trim.nonEmpty).toSet)
            templates <- templatesManager.getByNames(user, templatesNames)
            // The name is the group name plus the current clock time, so two adds for the same
            // group normally get different names.
            sName     <- Task.now(snapshotName(groupName))
            pages     <- loadPageInfoList(user)
            res <- {
              val includes = extractIncludes(user, language)
              // The result is an Either: Left carries an error message, and Right carries an
              // optional uuid for the stored snapshot.
              SnapshotBuilder.build(
                SnapshotContext(
                  user,
                  STORE,
                  sName,
                  siteMap,
                  groupName,
                  group,
                  pages,
                  groupPages,
                  templates,
                  laterCodeFile(codeLoaderOptions),
                  includes,
                )
              )
            }
          } yield res match {
            case Left(msg) => Left(msg)
            case Right(uuidOpt) =>
              Right(uuidOpt.map { uuid =>
                log.info(s"Store created snapshot uuid=$uuid , name=$sName")
                // Each step replaces one field of cmsJson, and each step takes the previous result
                // as input. Changing the order only matters if two lenses target the same field.
                val j1 = Lenses.PagePrivileges.replace(buildPagePrivileges(groupPages))(cmsJson)
                val j2 = Lenses.SnapshotId.replace(uuid)(j1)
                val j3 = Lenses.HTMLTemplates.replace(extractHTMLTemplateObj(groupPages, templates))(j2)
                val j4 = Lenses.I18nCategory.replace(i18nCategory)(j3)
                val j5 = Lenses.I18nProperties.replace(
                  I18NPropertyHelper.buildI18NPropertyListJson(groupPages, templates)
                )(j4)
                val j6 = Lenses.PageCSPs.replace(buildPageCSP(groupPages))(j5)
                Lenses.SnapshotName.replace(sName)(j6)
              })
          }
          // A Left becomes a bad request with its message, and Right(None) is reported as a
          // missing store. Only a filled snapshot record is saved.
          r.flatMap {
            case Left(msg)          => Gravity.BadRequestResponseT(msg)
            case Right(None)        => Gravity.BadRequestResponseT(s"Store not found $STORE")
            case Right(Some(saved)) => docRoute.save(user, saved)
          }
        }
      case None =>
        log.warn(s"Unable to add - bad json: ${json.noSpaces}")
        Gravity.BadRequestResponseT("Bad json")
    }

  /**
   * Pages with no name, urlPageName or contentVersion are skipped, and a missing privilege becomes
   * an empty string. Only the latest version of each page is kept.
   */
  def buildPagePrivileges(list: List[Json]): Vector[Json] =
    Util
      .getLatestVersions(list.flatMap(buildGroupPageInfo2))
      .map(p => Json.obj("name" -> Json.fromString(p.urlPageName), "privilege" -> Json.fromString(p.privilege)))
      .toVector

  def buildPageCSP(list: List[Json]): Vector[Json] =
    Util
      .getLatestVersions(list.flatMap(buildGroupPageInfo2))
      .flatMap { p =>
        // "full" is the default CSP, including when the field is absent, so those pages are left
        // out. For example, a page with csp "self" yields {name, csp:"self"}, while a page with no
        // csp yields nothing.
        if (p.csp == "full") None
        else Some(Json.obj("name" -> Json.fromString(p.urlPageName), "csp" -> Json.fromString(p.csp)))
      }
      .toVector

  /**
   * The user argument is not passed on; includes come from the module's webReply and the language.
   */
  def extractIncludes(user: User, language: Language): IncludesHelper.Includes =
    extractIncludes(module.webReply, language)

  def snapshotName(group: String): String = group + "-" + Elixir.get[Clock].now

  def prepareNewTemplateContent(user: User, name: String, groupId: String, copyFrom: String): Task[Json] =
    // With an empty copyFrom, the blank JSON gets the requested group set on it.
    if (copyFrom.isEmpty)
      Task.now(Lenses.Group.replace(groupId)(blankJsonFn(user, Name(name))))
    else
      docManager.get(user, copyFrom).map {
        // If the source record is not found, a warning is logged and plain blank JSON is returned
        // instead.
        reply => reply.map(copy(user, Name(name))).getOrElse {
          log.warn(s"Can't locate Content $copyFrom, using blank")
          blankJsonFn(user, Name(name))
        }
      }

  /**
   * The liftF steps never give None, so getOrElse(Nil) only unwraps the list. Documents that fail
   * buildGroupPageInfo are dropped before versions are reduced.
   */
  def loadPageInfoList(user: User): Task[List[Page]] =
    (for {
      filter <- OptionT.liftF(getAccessFilter(user))
      optDoc <- OptionT.liftF(pagesCltn.findO(and(pageExists, filter)).toListL)
    } yield optDoc)
      .value
      .map(_.getOrElse(Nil).flatMap(buildGroupPageInfo))
      .map(pages => Util.getLatestVersions(pages))

  /**
   * _id, name, urlMapping and urlPageName must be BSON strings, and contentVersion must be a BSON
   * int32. If any is missing or has another type, the document gives None.
   */
  def buildGroupPageInfo(doc: org.mongodb.scala.bson.collection.immutable.Document): Option[Page] =
    for {
      id      <- doc.get[BsonString]("_id")
      name    <- doc.get[BsonString]("name")
      url     <- doc.get[BsonString]("urlMapping")
      pName   <- doc.get[BsonString]("urlPageName")
      version <- doc.get[BsonInt32]("contentVersion")
    } yield {
      // privilege defaults to "" and csp to "full", the same defaults buildGroupPageInfo2 uses.
      val privilege = doc.get[BsonString]("privilege").map(_.getValue).getOrElse("")
      val csp       = doc.get[BsonString]("csp").map(_.getValue).getOrElse("full")
      Page(
        id.getValue,
        name.getValue,
        version.getValue,
        urlMapping = url.getValue,
        urlPageName = pName.getValue,
        privilege = privilege,
        csp = csp,
      )
    }

  /**
   * JSON counterpart of buildGroupPageInfo. It needs only name, urlPageName and contentVersion,
   * and leaves id and urlMapping unset.
   */
  def buildGroupPageInfo2(json: Json): Option[Page] =
    for {
      name    <- Lenses.Name.getOption(json)
      pName   <- Lenses.UrlPageName.getOption(json)
      version <- Lenses.ContentVersion.getOption(json)
    } yield {
      val privilege = Lenses.Privilege.getOption(json).getOrElse("")
      val csp       = Lenses.CSP.getOption(json).getOrElse("full")
      Page(name = name, version = version, urlPageName = pName, privilege = privilege, csp = csp)
    }

  def extractHTMLTemplateObj(pages: List[Json], templates: List[Json]): Json = {
    // template uuid -> { dataset, html }
    def toJson(info: HTMLTemplateHelper.TemplateInfo) =
      info.uuid ->
        Json.obj("dataset" -> Json.fromString(info.dsName.value), "html" -> Json.fromString(info.html.content))

    // Template info from pages comes before info from templates; each entry becomes a key named by
    // its uuid in the result object.
    val ls: List[HTMLTemplateHelper.TemplateInfo] =
      (pages.flatMap(extractHTMLTemplateInfo) ++ templates
        .flatMap(extractHTMLTemplateInfo))
    Json.obj(ls.map(info => toJson(info))*)
  }

  def extractHTMLTemplateInfo(json: Json): Option[HTMLTemplateHelper.TemplateInfo] =
    Lenses.Items.getOption(json).flatMap { items =>
      for {
        // Only the first item of type html-template in each document is used. If that item lacks a
        // dataset, html or uuid, the document contributes nothing.
        item <- items.find(j => Lenses.ItemType.getOption(j).contains("html-template"))
        ds   <- Lenses.Dataset.getOption(item)
        html <- Lenses.HTML.getOption(item)
        uuid <- Lenses.UUID.getOption(item)
      } yield HTMLTemplateHelper.TemplateInfo(uuid, Datasets.Name(ds), HTML(html))
    }

}
