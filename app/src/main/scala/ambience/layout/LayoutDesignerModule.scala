/*
 * Serves a designer page for one stored layout, whose id is taken from the first path segment
 * after the user check. Under that segment it answers an HTML index, a generated launcher script,
 * and a GET and a POST of the layout document in the "Layouts" collection. The launcher fills the
 * JSLogic template with the sanitized id plus values from RouteHelper. Reads are limited by the
 * user's access filter, and writes by a match on the document's owner.
 */
package ambience
package layout

import com.alvator.arch.param.Template
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity._
import com.alvator.mongodb.RichMongoCollection
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader, WebReply}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonValue
import org.bson.json.JsonWriterSettings
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.{Filters, Updates}

import com.alvator.mongodb.MongoDB
import ambience.framework.URFilter2._
import ambience.gravity.GravityHelper._
import ambience.module.{Module, ProjectConfig, RouteHelper}
import ambience.module.UserDB.User
import ambience.module.RouteHelper._

class LayoutDesignerModule(projectConfig: ProjectConfig, mongoDB: MongoDB, webReply: WebReply) extends Module
                                                                                                with LoggingHelper2 {
  val id: String = "layout-designer"
  val name = "Layout Designer"
  val url  = ""

  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * buildLauncher fills these placeholders. The layoutId is passed through safeId first, so no
   * quote or backslash can reach the quoted JavaScript string.
   */
  val JSLogic: Template = Template(
    """
                           |elx = {};
                           |elx.i18n = ${i18n:ui,layout};
                           |elx.parameters = ${elx-parameters};
                           |$(document).ready(function() { new DesignerJSLauncher("${layoutId}"); } );
                           |""".stripMargin)

  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    def WebScript: String = "js/elx-layout-client-fastopt.js"
    def WebRootDir: java.io.File = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)
  lazy val route: Gravity.Handler = GravitySystem.fromRoutes(routes)
  /**
   * Every route except the code loader's goes through withModUser, which supplies the User that
   * routeLogic and all four handlers receive.
   */
  lazy val routes: List[GravityRoute] = List(codeLoader.route, GravityRoute.all(withModUser(id)(routeLogic)))

  lazy val layoutsCltn = new RichMongoCollection(mongoDB.database.getCollection("Layouts"))

  /**
   * seg1 takes one path segment, and its value becomes the layout id for all four routes. For
   * example, "abc-1/file" gives layoutId "abc-1".
   */
  def routeLogic(user: User): Gravity.Handler = seg1 { segment =>
    GravitySystem.fromRoutes(List(
      GravityRoute.pathOnly(   Gravity.GET, "index.html",       buildIndexHtml(user, segment.value)),
      GravityRoute.pathOnly(   Gravity.GET, "elx-launcher.js",  buildLauncher (user, segment.value)),
      GravityRoute.path(       Gravity.GET, "file",             getFile       (user, segment.value)),
      GravityRoute.path(       Gravity.POST,"file",             postFile      (user, segment.value))
    ))
  }

  def buildIndexHtml(user: User, layoutId: String): Gravity.Handler = {
    val layoutMap = Map("layoutId" -> safeId(layoutId))
    RouteHelper.buildIndexHtml(codeLoader, id, layoutMap)(user)
  }

  def buildLauncher(user: User, layoutId: String): Gravity.Handler = { request =>
    val layoutMap = Map("layoutId" -> safeId(layoutId))
    // Because of orElse, the layoutId entry wins over any key of the same name from
    // RouteHelper.lookup. lift turns the combined partial function into the Option-returning
    // lookup that substitute expects.
    val lookup = layoutMap orElse RouteHelper.lookup(codeLoader, user, request)
    Task.now(GravityResponse.javascript(JSLogic.substitute(lookup.lift)))
  }

  def postFile(user: User, layoutId: String): Gravity.Handler = withJsonBody { json => _ =>
    update(user, layoutId, json)
  }

  // Returns the layout only if it is visible to the user under their access filter
  def getFile(user: User, layoutId: String): Gravity.Handler = { _ =>
    for {
      filter <- getAccessFilter(user)
      optDoc <- {
        val nameExists = Filters.exists("name")
        val withId     = Filters.eq("_id", BsonString(layoutId))

        // The layout id goes into the query unsanitized. Documents without a "name" field are
        // skipped, and firstOptionL yields None when nothing matches, which becomes a 404.
        layoutsCltn.findO(Filters.and(filter, nameExists, withId)).firstOptionL
      }
    } yield optDoc match {
      case Some(doc) =>
        val settings: JsonWriterSettings = JsonWriterSettings.builder().indent(true).build()
        GravityResponse.json(doc.toJson(settings))

      case None => Gravity.NotFoundResponse()
    }
  }

  // Only a layout owned by the user is updated; both "name" and "layout" are required
  private def update(user: User, layoutId: String, json: Json): Task[GravityResponse] = {
    // Only the "name" and "layout" fields of the posted body are used, and any other fields are
    // ignored.
    val newDoc = Document(json.noSpaces)

    val idFilter    = Filters.eq("_id",   BsonString(layoutId))
    val ownerFilter = Filters.eq("owner", BsonString(user.id))

    // If either field is missing, the Option comprehension gives None, and the request is answered
    // with a bad-request response.
    val optUpdates: Option[Bson] =
      for {
        name   <- newDoc.get[BsonValue]("name")  .map(name   => Updates.set("name",   name))
        layout <- newDoc.get[BsonValue]("layout").map(layout => Updates.set("layout", layout))
      } yield Updates.combine(name, layout)

    optUpdates match {
      case Some(updates) =>
        for {reply <- layoutsCltn.updateOneT(Filters.and(idFilter, ownerFilter), updates)}
          yield {
            // This checks the matched count, not the modified count, so posting unchanged content
            // still succeeds. Zero matches means an unknown id or a different owner, and both are
            // answered with a 404.
            if (reply.getMatchedCount == 1L) GravityResponse()
            else {
              log.warn(s"Can't update layout $layoutId with owner ${user.id} (${user.name})")
              Gravity.NotFoundResponse()
            }
      }
      case None => Gravity.BadRequestResponseT
    }
  }

  /**
   * Keeps only letters, digits and hyphens. For example, "my layout_2!" becomes "mylayout2".
   */
  private def safeId(s: String): String = s.filter(ch => ch.isLetterOrDigit || ch == '-')
}
