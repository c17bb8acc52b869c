/*
 * Serves the config editor web module. On construction it registers itself with Elixir, then
 * exposes a handler built lazily from a route list covering the page, the launcher script, JSON
 * get/save endpoints, section data, uploads, a bulk sub-route and the code loader's own assets.
 * Every route except the bulk prefix and the code loader route is wrapped in withModUser(id), so
 * those handlers receive the current User. The get and save endpoints parse the JSON body and
 * delegate to the lazily created ConfigManager, returning BadRequestResponseT when a required
 * field is absent.
 */
package ambience
package configeditor

import com.alvator.api._
import com.alvator.arch._
import com.alvator.arch.param.Template
import com.alvator.gravity._
import com.alvator.webserver._
import io.circe._
import io.circe.generic.auto._

import framework._
import gravity._

import module._
import module.UserDB.User
import Collections._

object ConfigEditorModule {
  final case class ConfigUploadStructure(name:String, enabled:Boolean, content:String)
}

class ConfigEditorModule(projectConfig:ProjectConfig, val auditAppender:AuditAPI.AuditAppender) extends Module with LoggingHelper2 {
  import Gravity._
  import GravityHelper._
  import RouteHelper._

  val id = "config-editor"
  val name = "Config Editor"

  val url = s"$id/index.html"
  // Runs in the constructor, while the lazy members below are still unbuilt.
  Elixir.registerInstance(this)

  /**
   * The ${...} placeholders are filled by Template; the page script starts JSLauncher once the
   * document is ready.
   */
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,config-editor};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)

  lazy val configManager = new ConfigManager(this)

  lazy val codeLoaderOptions = new CodeLoader.Options {
    override def WebScript: String = "js/elx-" + id + "-client-fastopt.js"
    override def WebRootDir: java.io.File = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)
  lazy val AuditComponent = AuditAPI.Component(id, "main")
  lazy val bulkRoute = new ConfigBulkRoute("config-editor", configT, configManager)

  /**
   * Lazy because routes is declared after it; a strict val would read routes before it was set.
   */
  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  lazy val routes: List[GravityRoute] = List(
    GravityRoute.path("index.html", withModUser(id)(buildIndexHtml(codeLoader, id))),
    GravityRoute.pathOnly(GET, "elx-launcher.js", withModUser(id)(ElxFrameJs(codeLoader, JSLogic))),
    GravityRoute.pathOnly(POST, "get-config", withModUser(id)(getConfig)),
    GravityRoute.pathOnly(POST, "save-config", withModUser(id)(saveConfig)),
    GravityRoute.pathOnly(GET, "data", withModUser(id)(getData)),
    GravityRoute.pathOnly(POST, "upload", withModUser(id)(UploadHandler.postUpload)),
    GravityRoute.path(POST, "upload-zip", withModUser(id)(UploadHandler.postUploadZip)),
    GravityRoute.pathOnly(GET, "get-config-option", withModUser(id)(getConfigLoaderOption)),
    GravityRoute.pathPrefix("bulk", bulkRoute.handler),

    codeLoader.route
  )

  def getConfig(user:User): Handler = withJsonBody { json => _ =>
    // A missing or non-string "key" becomes None and falls through to the bad-request branch.
    json.hcursor.downField("key").as[String].toOption match {
      case Some(key) => configManager.get(key)
      case _ => { log.warn("Unable to get - bad json: " + json.noSpaces); BadRequestResponseT }
    }
  }

  def saveConfig(user:User): Handler = withJsonBody { json => _ =>
    // "name" is the new key, "oldName" the key being replaced
    val params = for {
      newKey <- json.hcursor.downField("name").as[String].toOption
      content <- json.hcursor.downField("content").as[String].toOption
      oldKey <- json.hcursor.downField("oldName").as[String].toOption
    } yield (oldKey, content, newKey)

    params match {
      case Some((oldKey, content, newKey)) => configManager.post(user, oldKey, content, newKey)
      case _ => { log.warn("Unable to save - bad json: " + json.noSpaces); BadRequestResponseT }
    }
  }

  /**
   * The request itself is ignored; the sections come from configManager alone.
   */
  def getData(user:User): Handler = _ => configManager.getSections()
  def getConfigLoaderOption(user:User): Handler = _ => configManager.getConfigLoaderOption()

}
