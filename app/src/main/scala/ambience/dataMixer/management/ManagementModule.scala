/*
 * Runs the data-mixer management web module, with a route list that sends the index page and
 * launcher script through the dynamic code loader, creation and uploads to their handlers, bulk
 * calls to a collection route, and any other path to a per-user document route. Most routes first
 * resolve the module user through withModUser. Adding a mixer reads name and copyFrom from the
 * JSON body, builds either a blank document or a renamed copy of an existing mixer, then saves it
 * through the document route.
 */
package ambience.dataMixer.management

import ambience.api.Datasets
import ambience.codex.{BulkRoute, UUIDDocumentRoute}
import ambience.datablend.model.MixerModelSupport
import ambience.datablend.server.{MixId, MixName}
import ambience.framework
import ambience.gravity.GravityHelper
import ambience.module.{ProjectConfig, _}
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.param.Template
import com.alvator.codex.CodexDB
import com.alvator.coredata.JsonProcessor
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.Json
import monix.eval.Task

class ManagementModule (projectConfig : ProjectConfig, val database : CodexDB)  extends Module with LoggingHelper2 {
	val id   : String = "data-mixers"
	val name : String = "Data Mixers"
	val url  : String = id + "/index.html"

	lazy val dsAPI     = Elixir.get[Datasets]
	lazy val docRoute  = new UUIDDocumentRoute(DataMixerManager, "mod-data-mixers")
	lazy val bulkRoute = new BulkRoute("data-mixers", DataMixerManager.cltnT)

	lazy val codeLoaderOptions = new CodeLoader.Options {
		override def WebScript  = "js/elx-data-mixer-client-fastopt.js"
		override def WebRootDir = projectConfig.WebRootDir
	}
	lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)
	lazy val route      = GravitySystem.fromRoutes(routes)
	/**
	 * The catch-all document route is listed after every specific path, and the code loader's own
	 * route comes just before it.
	 */
	lazy val routes     = List (
		/*
		 * Index HTML & JS
		 */
		GravityRoute.path		   ("index.html"                           ) (RouteHelper.withModUser(id)    { user =>
			RouteHelper.buildIndexHtml(codeLoader, id, user) }),
		GravityRoute.pathOnly (GET , "elx-launcher.js"                     ) (RouteHelper.withModUser(id)    { user =>
			framework.ElxFrameJs(codeLoader, JSLogic, user) }),

		/*
		 * Data mixer CRUD
		 */
		GravityRoute.pathOnly (POST, "add"                                 ) (RouteHelper.withModUser(id)    { user =>
			postAdd(user) }),
		GravityRoute.path     (POST, "upload"                              ) (RouteHelper.withModUser(id)    { user =>
			UploadHandler.postUpload(user) }),
		GravityRoute.path     (POST, "upload-zip"                          ) (RouteHelper.withModUser(id)    { user =>
			UploadHandler.postUploadZip(user) }),
		GravityRoute.pathPrefix("bulk"                                     )       (bulkRoute.handler),

		codeLoader.route,
		GravityRoute.all	                                                   (RouteHelper.withModUser(id)    { user =>
			docRoute.route(user).handler })
	)

	/**
	 * Both fields must be present as strings, or params is None and the request gets a bad-request
	 * response. An empty copyFrom is allowed and means start blank, so
	 * {"name":"Sales","copyFrom":""} creates a fresh mixer named Sales.
	 */
	def postAdd(user : User) = GravityHelper.withJsonBody { json => _ => {
		val params = for {
			name     <- json.hcursor.downField("name"    ).as[String].toOption.map(MixName(_))
			copyFrom <- json.hcursor.downField("copyFrom").as[String].toOption.map(MixId  (_))
		} yield (name, copyFrom)

		params match {
			case Some((name, copyFrom)) =>
				prepareNewMixer(user, name, copyFrom).flatMap(docRoute.save(user, _))
			case None =>
				log.warn(s"Unable to add - bad json: ${json.noSpaces}")
				BadRequestResponseT
		}}
	}

	/**
	 * A new document is owned by the calling user and enabled, has empty access roles and
	 * keywords, and its data block holds default source, target and mixer objects.
	 */
	def blankMixer(user : User, name : MixName) = Json.fromFields(List(
		"name"     -> Json.fromString(name.value),
		"owner"    -> Json.fromString(user.id),
		"access"   -> Json.fromFields(List("roles" -> Json.fromValues(Iterable.empty))),
		"enabled"  -> Json.fromBoolean(true),
		"keywords" -> Json.fromValues(Iterable.empty),
		"data"     -> blankMixerData(name)
	))

	private def blankMixerData(name : MixName) = {
		import MixerModelSupport._
		import io.circe.syntax._

		Json.obj(
			"name"   -> Json.fromString(name.value),
			"source" -> DataSource()  .asJson,
			"target" -> DataSource()  .asJson,
			"mixer"  -> MixerObject() .asJson
		)
	}

	/**
	 * Returns a function rather than a document, so prepareNewMixer can map it over the Option it
	 * fetched. The function drops the source's _id and sets name and owner to the new values.
	 */
	def copy(user : User, name : MixName) = {
		val actions : List[JsonProcessor.JsonAction] = List(
			JsonProcessor.Remove(JsonProcessor.JsonPath("_id")),
			JsonProcessor.Add(None, "name", Json.fromString(name.value)),
			JsonProcessor.Add(None, "owner", Json.fromString(user.id))
		)
		(json : Json) => JsonProcessor.run(actions, json)
	}

	/**
	 * An empty copyFrom gives a blank mixer at once, with no lookup. Otherwise the source is
	 * fetched with the user's rights, and if that fetch yields None, a blank mixer is used with a
	 * warning instead of failing.
	 */
	def prepareNewMixer(user : User, name : MixName, copyFrom : MixId) = {
		if(copyFrom.value.isEmpty) Task.now		            (blankMixer(user, name))
		else                     DataMixerManager.get(user, copyFrom.value) map (_.map(copy(user, name))
			.getOrElse { log.warn(s"Can't locate mixer ${copyFrom}, using blank")
			blankMixer(user, name)
		})
	}

	/**
	 * Launcher script handed to ElxFrameJs for elx-launcher.js; the ${...} placeholders supply
	 * i18n strings and parameters.
	 */
	val JSLogic = Template(
		"""
      |elx = {};
      |elx.i18n = ${i18n:ui,datamixer};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)
}
