/*
 * Packs a page group into a zipped snapshot and saves it with JSON metadata in a binary store
 * location. build merges page and template info, then renders each page to HTML and gathers
 * per-page CSS and JS, shared page resources, group CSS and the client bundle into one zip.
 * handleClientJs rewrites the includes before rendering, getClientJsZipItem reads the bundle,
 * buildMetadata derives the start page URL, and doCreateSnapshot stores the bytes. Merge or CSS
 * fetch failures come back as Left; a missing location or failed save gives Right(None).
 */
package ambience.cms.management.snapshots

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import ambience.api.BinaryStore
import ambience.api.BinaryStore.LocationId
import ambience.cms.{Lenses, Page, SiteId, Util}
import ambience.cms.designer.runtime.{DefaultLayoutContext, HTMLBuilder2, ItemRenderer}
import ambience.cms.management.{CSSHelper, ZipHelper, ZipItem}
import ambience.cms.management.pages.{MergedPageSystemInfo, PageResourceHelper, PageSystemInfoHelper}
import ambience.cms.management.resources.BinaryStoreHelper
import ambience.cms.management.sites.SitesManager
import ambience.cms.IncludesHelper.Includes
import ambience.module.UserDB
import cats.data.{EitherT, OptionT}
import com.alvator.arch.{Elixir, LoggingHelper2}
import io.circe.Json
import monix.eval.Task

import scala.util.{Failure, Success, Try}

object SnapshotBuilder extends LoggingHelper2 {

  def build(cxt: SnapshotContext): Task[Either[String, Option[String]]] = {

    PageSystemInfoHelper.getMergedPageInfoList(cxt.groupPages, cxt.templates) match {

      // A merge failure returns at once, so nothing is rendered or stored.
      case Left (msg) => Task.now (Left(msg))

      case Right(infoList) =>

        val groupPageInfoList = infoList.map(info => info.pageInfo)
        // A group without a URL prefix uses "", so page files sit at the zip root.
        val groupUrlPrefix = Lenses.URLPrefix.getOption(cxt.group) getOrElse ""
        // Pages must render with includes1 so they point at the zipped js/client.js rather than
        // the original bundle path.
        val (codeJspath, includes1) = handleClientJs(cxt.includes)
        val codeJsZipItem = getClientJsZipItem(codeJspath, cxt.codeJsFile)
        // distinct drops resources shared by several pages, so each is fetched once.
        val pageResources = infoList.flatMap(PageResourceHelper.getPageResources).distinct

        val metadata = buildMetadata(cxt.snapshotName, cxt.groupName, cxt.group, groupUrlPrefix, groupPageInfoList)

        val result: EitherT[Task, String, Option[String]] = for {
          // Pages with no root or no renderer yield None and are dropped by flatMap, so the
          // snapshot just lacks them.
          pageZipItems <- EitherT.right[String](Task.sequence(infoList.flatMap(info =>
            buildPageZipItem(includes1, cxt.siteMap, cxt.groupName, groupUrlPrefix, info, cxt.pages, groupPageInfoList))))
          pageCSSItems <- EitherT.right[String](Task(infoList.map(PageStyleHelper.build(_))))
          pageJSItems <- EitherT.right[String](Task(infoList.map(PageJSHelper.build(_))))
          zipItems <- EitherT.right[String](PageResourceHelper.fetchResourceZipItemList(cxt.user, groupUrlPrefix, pageResources))
          // Besides the merge, this is the only step that can produce Left; EitherT then skips
          // zipping and saving.
          cssItems <- EitherT(CSSHelper.fetchCSSZipItems(groupUrlPrefix))
          zipBytes <- EitherT(Task((ZipHelper.resourcesToZippedByteArray(codeJsZipItem.toList ++
            pageZipItems ++ pageCSSItems ++ zipItems ++ cssItems ++ pageJSItems))))
          idOpt <- EitherT.right[String](doCreateSnapshot(cxt.user, cxt.store, cxt.snapshotName, metadata, zipBytes))
        } yield idOpt

        result.value
    }
  }

  // Points the client bundle include at the snapshot's js/client.js and returns the original path
  def handleClientJs(includes: Includes): (String, Includes) = {

    val js = includes.js
    // Only the first include whose path contains "client-" is used; with none, the result is ("",
    // includes) unchanged.
    js.find(i => i.path.contains("client-")).map { in =>
      // Every include with that same path is rewritten. The string has no s prefix, so the
      // ${elx-url-prefix} text is kept literally.
      val newJs = js.map(i => if (i.path == in.path) in.copy(path = "${elx-url-prefix}/js/client.js") else i)
      (in.path, includes.copy(js = newJs))
    }.getOrElse(("", includes))
  }

  def getClientJsZipItem(path: String, file: File): Option[ZipItem] = {

    // An empty path means no client bundle include was found, so the file is not read.
    if (path.isEmpty) {
      log.error(s"$path not found")
      None
    }
    else {
      // The path is only used in log text; the bytes come from file, read as a String and
      // re-encoded as UTF-8. A read failure is logged and gives None, and the snapshot is built
      // without the bundle.
      Try(ZipItem("js/client.js", Files.readString(file.toPath).getBytes(StandardCharsets.UTF_8))) match {
        case Failure(ex) =>
          log.error("Error reading " + path + " file: " + Option(ex.getMessage).getOrElse(""))
          None
        case Success(v) => Some(v)
      }
    }
  }

  def buildPageZipItem(includes: Includes,
                       siteMap: Map[SiteId, SitesManager.Site],
                       groupName: String,
                       groupUrlPrefix: String,
                       info: MergedPageSystemInfo,
                       pageInfoList: List[Page],
                       groupPageInfoList: List[Page]
                      ): Option[Task[ZipItem]] = {

    val publishSystem = info.pageSystem.toPublishablePageSystem
    // Renders as published runtime output, not design time, with an empty group map.
    val cxt: DefaultLayoutContext = DefaultLayoutContext(
      isTemplate        = info.templateOpt.isDefined,
      isDesignTime      = false,
      pageSystem        = publishSystem,
      templateSystemOpt = info.templateOpt,
      isTemplateOnly    = false,
      isRuntime         = true,
      includes          = includes,
      siteMap           = siteMap,
      groupMap          = Map.empty,
      group             = groupName,
      groupUrlPrefix    = groupUrlPrefix,
      pageInfoList      = pageInfoList,
      groupPageInfoList = groupPageInfoList
    )

    publishSystem.root match {
      case Some(pi) =>
        ItemRenderer.render(cxt, pi) match {
          case Some(el) =>
            Some(el.map { el =>
              log.info(s"Rendering snapshot page ${info.pageSystem.id}")
              val pageName = info.pageInfo.urlPageName
              // For example, prefix "shop" and page name "about" give "shop/about.html" before
              // fixURLSlashes is applied.
              val name = Util.fixURLSlashes(
                if (groupUrlPrefix.nonEmpty) s"$groupUrlPrefix/$pageName.html"
                else s"$pageName.html"
              )
              val bytes = HTMLBuilder2(el.toVNode).getBytes(StandardCharsets.UTF_8)
              ZipItem(name, bytes)
            })
          case None =>
            log.error(s"ItemRenderer not found for snaphot page ${info.pageSystem.id}")
            None
        }

      case None =>
        log.error(s"root not found for snaphot page ${info.pageSystem.id}")
        None
    }
  }

  def doCreateSnapshot(user: UserDB.User, store: String, snapshotName: String,
                       metadata: Json, bytes: Array[Byte]
                      ): Task[Option[String]] = {
    val task = for {
      // The logging steps yield Some(()) so they never stop the chain.
      _        <- OptionT(Task { log.info(s"Adding pages user=${user.name} store=$store snapshotName=$snapshotName"); Option(()) })
      // An unknown store location gives None, which skips the save and makes the whole result
      // None.
      location <- OptionT(Elixir.get[BinaryStore].location(LocationId(store)))
      uuid     <- OptionT(BinaryStoreHelper.save(location, metadata, bytes))
      _        <- OptionT(Task { log.info(s"New pages store=$store $snapshotName uuid=$uuid"); Option(()) })
    } yield uuid

    task.value
  }

  def buildMetadata(snapshotName: String, groupName: String, group: Json,
                    groupUrlPrefix: String, infoList: List[Page]): Json = {

    val startPage = Lenses.StartPage.getOption(group) getOrElse ""
    // The start page is matched by name. With urlMapping "/shop" and urlPageName "index" the
    // result is "/shop/index.html"; with no match it is "".
    val startPageUrl = infoList.find(_.name == startPage)
      .map(p => s"${p.urlMapping}/${p.urlPageName}.html").getOrElse("")

    Json.obj("snapshotName" -> Json.fromString(snapshotName),
      "group" -> Json.fromString(groupName),
      "urlPrefix" -> Json.fromString(groupUrlPrefix),
      "startPage" -> Json.fromString(startPageUrl))
  }
}
