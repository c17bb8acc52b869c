/*
 * Builds a recycle-bin web module over many MongoDB collections, with one restore handler per
 * collection. Every route except the code loader's is wrapped in RouteHelper.withModUser(id),
 * which passes the module user to the handler's route, so each request is served for that user.
 * Besides the per-collection prefixes, the routes serve the index page and a generated launcher
 * script. The admin privilege is published through requiredPrivileges.
 */
package ambience
package recyclebin

import framework._
import module._

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.gravity._
import Gravity._
import com.alvator.mongodb._
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}

object RecycleBinModule {
	/**
	 * Kept in the companion object so it can be referenced without a module instance;
	 * requiredPrivileges publishes it with its description.
	 */
	val AdminPrivilege = "mod-recycle-bin-admin"
}

class RecycleBinModule (projectConfig: ProjectConfig, mongoDB: MongoDB)
extends Module with PrivilegeSupplier with LoggingHelper2 {
	import RecycleBinModule._

	val id = "recycle-bin"
	val name = "Recycle Bin"
	/**
	 * With id "recycle-bin" this gives "recycle-bin/index.html", which matches the "index.html"
	 * route below.
	 */
	val url = s"$id/index.html"

	/**
	 * Each handler takes the shared MongoDB, a collection name and a field name, which is "name"
	 * for most collections. The handlers are lazy and only used inside route lambdas, so each is
	 * built on the first request under its prefix.
	 */
	lazy val adhocReportHandler = new RestoreHandler(mongoDB, "AdHocReport"			, "name")
	lazy val apiHandler = new RestoreHandler(mongoDB, "API"					, "name")
	lazy val businessRulesHandler = new RestoreHandler(mongoDB, "BusinessRules"		, "name")
	lazy val chainSetHandler = new RestoreHandler(mongoDB, "ChainSets"			, "name")
	lazy val dashboardHandler = new RestoreHandler(mongoDB, "Dashboards"			, "name")
	lazy val dataMixerHandler = new RestoreHandler(mongoDB, "DataMixer"			, "name")
	/**
	 * Datasets use ObjectIdRestoreHandler instead of RestoreHandler, and its ownerFilter override
	 * returns None for every user.
	 */
	lazy val datasetHandler	=
		new ObjectIdRestoreHandler(mongoDB, "Datasets"			, "name") {
			// no owner restriction for datasets
			override def ownerFilter(user: UserDB.User) = None
		}

	lazy val deepLearningHandler = new RestoreHandler(mongoDB, "DeepLearningModels", "name")
	lazy val formHandler = new RestoreHandler(mongoDB, "Forms"				, "name")
	lazy val gisexplorerHandler = new RestoreHandler(mongoDB, "GISExplorer"			, "name")
	lazy val i18nHandler = new RestoreHandler(mongoDB, "I18N"					, "name")
	lazy val kanbanHandler = new RestoreHandler(mongoDB, "Kanban"				, "name")
	lazy val layoutHandler = new RestoreHandler(mongoDB, "Layouts"				, "name")
	lazy val recordEditorHandler = new RestoreHandler(mongoDB, "RecordEditor"			, "name")
	/**
	 * The repository and upload handlers use their own handler classes, with the field names
	 * "path" and "category_name".
	 */
	lazy val repositoryHandler = new RepositoryRestoreHandler(mongoDB, "RepositoryRecycleBin"	, "path")
	lazy val themeHandler = new RestoreHandler(mongoDB, "Theme"				, "name")
	lazy val uploadHandler = new UploadRestoreHandler(mongoDB, "UploadDownloadFile"		, "category_name")
	lazy val vizHandler = new RestoreHandler(mongoDB, "Visualisations"			, "name")
	lazy val workflowHandler = new RestoreHandler(mongoDB, "Workflows"			, "name")

	/**
	 * A single privilege; its description ties it to rollback regardless of current ownership.
	 */
	def requiredPrivileges = PrivilegeSupplier.Privilege(AdminPrivilege, "Allows rollback regardless of current ownership") :: Nil

	/**
	 * The ${...} placeholders are filled in by the Template for each request. The script sets the
	 * elx globals before document ready fires, so JSLauncher can read them when it starts.
	 */
	val JSLogic =
		Template("""
			|elx = {};
			|elx.i18n = ${i18n:ui,recycle-bin};
			|elx.parameters = ${elx-parameters};
			|$(document).ready(function() { new JSLauncher(); } );
			|""".stripMargin
		)

	lazy val codeLoaderOptions = new CodeLoader.Options {
		// With id "recycle-bin" this resolves to "js/elx-recycle-bin-client-fastopt.js" under the
		// project's WebRootDir.
		def WebScript = s"js/elx-$id-client-fastopt.js"
		def WebRootDir = projectConfig.WebRootDir
	}

	lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

	/**
	 * Lazy, so the routes list and the handlers it refers to are not built until the route is
	 * first needed.
	 */
	lazy val route: Handler = GravitySystem.fromRoutes(routes)

	lazy val routes =
			// The code loader's own route is added last, after every module path, and is not
			// wrapped in withModUser.
			List(
				GravityRoute.path(
					"index.html", 
					RouteHelper.withModUser(id)(RouteHelper.buildIndexHtml(codeLoader, id))
				),
				GravityRoute.pathOnly(
					GET, "elx-launcher.js", 
					RouteHelper.withModUser(id)(ElxFrameJs(codeLoader, JSLogic))
				),
				GravityRoute.pathPrefix("adhoc-report"			,
					RouteHelper.withModUser(id)(user => adhocReportHandler.route(user))
				),
				GravityRoute.pathPrefix("api"					, 
					RouteHelper.withModUser(id)(user => apiHandler.route(user))
				),
				GravityRoute.pathPrefix("business-rules"		,
					RouteHelper.withModUser(id)(user => businessRulesHandler.route(user))
				),
				GravityRoute.pathPrefix("chainset"				,
					RouteHelper.withModUser(id)(user => chainSetHandler.route(user))
				),
				GravityRoute.pathPrefix("dashboard"				,
					RouteHelper.withModUser(id)(user => dashboardHandler.route(user))
				),
				GravityRoute.pathPrefix("data-mixer"			,
					RouteHelper.withModUser(id)(user => dataMixerHandler.route(user))
				),
				GravityRoute.pathPrefix("dataset"				,
					RouteHelper.withModUser(id)(user => datasetHandler.route(user))
				),
				GravityRoute.pathPrefix("deep-learning"			,
					RouteHelper.withModUser(id)(user => deepLearningHandler.route(user))
				),
				GravityRoute.pathPrefix("form"					,
					RouteHelper.withModUser(id)(user => formHandler.route(user))
				),
				GravityRoute.pathPrefix("gisexplorer"			,
					RouteHelper.withModUser(id)(user => gisexplorerHandler.route(user))
				),
				GravityRoute.pathPrefix("i18n"					,
					RouteHelper.withModUser(id)(user => i18nHandler.route(user))
				),
				GravityRoute.pathPrefix("kanban"				,
					RouteHelper.withModUser(id)(user => kanbanHandler.route(user))
				),
				GravityRoute.pathPrefix("layout"				,
					RouteHelper.withModUser(id)(user => layoutHandler.route(user))
				),
				GravityRoute.pathPrefix("record-editor"			,
					RouteHelper.withModUser(id)(user => recordEditorHandler.route(user))
				),
				GravityRoute.pathPrefix("repository"			,
					RouteHelper.withModUser(id)(user => repositoryHandler.route(user))
				),
				GravityRoute.pathPrefix("theme"					,
					RouteHelper.withModUser(id)(user => themeHandler.route(user))
				),
				GravityRoute.pathPrefix("upload"				,
					RouteHelper.withModUser(id)(user => uploadHandler.route(user))
				),
				GravityRoute.pathPrefix("viz"					,
					RouteHelper.withModUser(id)(user => vizHandler.route(user))
				),
				GravityRoute.pathPrefix("workflow"				,
					RouteHelper.withModUser(id)(user => workflowHandler.route(user))
				),
				codeLoader.route
			)
}
