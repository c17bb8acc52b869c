/*
 * Serves the interactive visualisation module: JSON endpoints list visualisations, return schemas,
 * save settings and compute field sort orders, and each visualisation id gets its own index page
 * and launcher script. Every route except the code loader first passes an OAuth2 approval and a
 * module privilege check, and saving also needs the edit privilege. The catch-all segment route
 * comes after the fixed paths "list", "schema", "save", "sort-field" and "images". The index page
 * is served only when a matching named document exists in the Visualisations collection, and the
 * launcher fills the JSLogic template with the id and mode.
 */
package ambience.viz

import ambience.gravity.GravityHelper.{seg1, withJsonBody}
import ambience.module._
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.UserDB.User
import ambience.viz.interactive.SchemaRoute.getSchemaSeg
import ambience.viz.interactive._
import ambience.viz.interactive.db.{InteractiveDB, InteractiveMongoDB}
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Projections}

class VizInteractiveModule(projectConfig: ProjectConfig, oAuth2Client: CustomOAuth2Client, val mongoDB: MongoDB)
  extends Module with PrivilegeSupplier with LoggingHelper2 {

  val id = "viz-interactive"
  val name = "Visualisation interactive"
  val url = ""

  // Binds InteractiveDB to the Mongo implementation in the constructor, so it is registered before
  // the lazy interactiveDB first calls Elixir.get.
  Elixir.register[InteractiveDB, InteractiveMongoDB]

  lazy val interactiveDB: InteractiveDB = Elixir.get[InteractiveDB]
  lazy val getFromDirectory: GetFromDirectory = Elixir.get[GetFromDirectory]
  lazy val sortField: SortField = new SortField(this)

  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    override def WebScript: String = "js/elx-viz-client-fastopt.js"
    override def WebRootDir = projectConfig.WebRootDir
  }
  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  /**
   * ${vizId} and ${vizMode} come from buildLauncher's extras and land inside double-quoted JS
   * strings. The i18n and elx-parameters placeholders are resolved by RouteHelper.lookup.
   */
  val JSLogic: Template = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,viz};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSDesigner("${vizId}", "${vizMode}"); } );
      |""".stripMargin)

  /**
   * Ends with GravityRoute.all, which takes any path, so new fixed routes belong above it.
   */
  lazy val routes: List[GravityRoute] =
    List(
      GravityRoute.path(Gravity.GET, "list", withModUser(getList)),
      GravityRoute.path(Gravity.GET, "schema/*", withModUser(getSchemaSeg)),
      GravityRoute.path(Gravity.POST, "save/*", withModUser(postSave)),
      GravityRoute.path(Gravity.POST, "sort-field/*", withModUser(postSortField)),
      codeLoader.route,
      GravityRoute.pathPrefix(Gravity.GET, "images", RouteHelper.withModUser(id)(staticImages)),
      GravityRoute.all(RouteHelper.withModUser(id)(segHandler))
    )

  /**
   * seg1 takes the first path segment as the visualisation id, and the nested routes then serve
   * index.html or elx-launcher.js for that id.
   */
  def segHandler(user: User): Handler =
    seg1 { vizId =>
      GravitySystem.fromRoutes(segRoutes(user, vizId.value))
    }

  def segRoutes(user: User, vizId: String): List[GravityRoute] =
    List(
      GravityRoute.path(Gravity.GET, "index.html", buildIndexHtml(user, vizId)),
      GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js", buildLauncher(user, vizId))
    )

  def buildLauncher(user: User, vizId: String): Handler =
    request => {
      // The launcher takes the raw vizMode parameter and defaults to "VizInteractive". The index
      // page instead maps a "mode" parameter.
      val vizMode = request.parameter("vizMode").getOrElse("VizInteractive")
      val extras = Map("vizId" -> jsStringContent(vizId), "vizMode" -> jsStringContent(vizMode))
      // Map.orElse lets the vizId and vizMode entries override lookup keys of the same name. lift
      // turns the partial function into the Option-returning lookup that substitute expects.
      val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)
      Task.now(GravityResponse.javascript(JSLogic.substitute(lookup.lift)))
    }

  def buildIndexHtml(user: User, vizId: String): Handler =
    request =>
      permissionLoadIndexPage(user, vizId).flatMap {
        case false => Gravity.NotFoundResponseT("Visualisation not found")
        case true =>
          // Only mode=view selects "VizView". An absent or any other value gives "VizInteractive".
          val vizMode: String = request.parameter("mode") match {
            case Some("view") => "VizView"
            case _ => "VizInteractive"
          }
          val extras = Map("vizId" -> vizId, "vizMode" -> vizMode)
          RouteHelper.buildIndexHtml(codeLoader, id, extras, user)(request)
      }

  /**
   * Holding either mod-viz-interactive or mod-viz-interactive-edit admits the user. Anyone else
   * gets a log line and ForbiddenHandler.
   */
  def withModUser(fn: User => Handler): Handler =
    oAuth2Client.approveWithUser(user => {
      if (isValidGroup(user))
        fn(user)
      else {
        log.info(s"User ${user.name} does not have privilege mod-$id")
        Gravity.ForbiddenHandler
      }
    })

  def getList(user: User): Handler =
    _ => interactiveDB.list(user).map(reply => GravityResponse.json(Json.fromValues(reply)))

  def postSave(user: User): Handler =
    // With id "viz-interactive", this literal is the same privilege that requiredPrivileges
    // declares.
    if(user.privileges.contains("mod-viz-interactive-edit")) {
      seg1(vizId =>
        withJsonBody{json =>
          _ =>
            // toOption drops the circe error, so every decode failure gets the same 400 message.
            json.as[Model.Settings].toOption match {
              case None => Gravity.BadRequestResponseT("Unable to decode Settings")
              case Some(settings) =>
                save(user, vizId.value, settings)
            }
        }
      )
    }
    else {
      log.info(s"User ${user.name} does not have permission to edit this module")
      Gravity.ForbiddenHandler
    }

  def postSortField(user: User): Handler =
    seg1(datasetId =>
      withJsonBody { json =>
        _ => {
          json.as[List[Model.FieldSortBy]] match {
            // A Left from SortField becomes a 400 carrying its message. A body that is not a list
            // of FieldSortBy gets a fixed 400 instead.
            case Right(lsFieldSortBy) => sortField.getAllSortField(user, datasetId.value, lsFieldSortBy).map {
              case Right(sortedFieldJson) => GravityResponse.json(sortedFieldJson)
              case Left(err) => Gravity.BadRequestResponse(err)
            }
            case _ => Gravity.BadRequestResponseT("Can't parse request")
          }
        }
      }
    )

  def save(user: User, id: String, settings: Model.Settings): Task[GravityResponse] =
    // A Left from the DB layer becomes a 400 with its message. Success returns a default response
    // with no body.
    interactiveDB.save(user, id, settings).map {
      case Left(msg) => Gravity.BadRequestResponse(msg)
      case Right(_) => GravityResponse()
    }

  /**
   * Only the edit privilege is declared here, while isValidGroup also accepts the plain
   * mod-viz-interactive privilege.
   */
  override def requiredPrivileges: List[Privilege] = List(Privilege(s"mod-$id-edit", "Allowed to edit visualisations"))

  private def jsStringContent(value: String): String = {
    val quoted = Json.fromString(value).noSpaces
      .replace("<", "\\u003c")
      .replace(">", "\\u003e")
      .replace("\u2028", "\\u2028")
      .replace("\u2029", "\\u2029")
    // Strips the surrounding JSON quotes, because the template already supplies them.
    quoted.substring(1, quoted.length - 1)
  }

  private def isValidGroup(user: User): Boolean = {
    user.privileges.contains(s"mod-$id") || user.privileges.contains(s"mod-$id-edit")
  }

  // True when a named visualisation with this id exists
  private def permissionLoadIndexPage(user: User, vizId: String): Task[Boolean] = {
    // Matches _id as a BSON string equal to vizId and requires a "name" field. Projecting only _id
    // keeps the fetched document small, and a found document yields true.
    val withId: Bson = Filters.eq("_id", BsonString(vizId))
    val nameExists = Filters.exists("name")
    new RichMongoCollection(
      mongoDB
        .database
        .getCollection[Document]("Visualisations"))
      .findO(
        Filters.and(withId, nameExists),
        FindOptions.projections(Projections.include("_id")))
      .firstOptionL
      .map(_.isDefined)
  }

  private def staticImages(user: User): Handler =
    // Passes the request to the injected GetFromDirectory for the "images" prefix route.
    request => getFromDirectory(request.copy(path = request.path))
}
