/*
 * Serves a record editor as a web module: GET routes return the client page, launcher script,
 * per-editor scripts and dataset schemas, and POST routes add, edit, delete or undelete records
 * and load choice lists. The page and script routes first look up the editor document through
 * getRecordEditor and answer not found unless it matches the user's access filter. Routes that
 * write records are wrapped in withModEditUser, and the rest in RouteHelper.withModUser with the
 * module id. JSON bodies are decoded with circe into model classes, and a decode failure or a Left
 * result from an operation becomes a bad request response.
 */
package ambience
package recordeditor

import ambience.framework._
import ambience.gravity._
import ambience.module._
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.UserDB.User
import ambience.recordeditor.Model._
import ambience.recordeditor.editor._
import com.alvator.arch.param.Template
import com.alvator.arch._
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.mongodb.{FindOptions, MongoDB}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import com.typesafe.config.Config
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.model._

import scala.concurrent.ExecutionContext

class RecordEditorModule(projectConfig: ProjectConfig, val mongoDB: MongoDB)
	extends Module with PrivilegeSupplier with LoggingHelper2 {
	import RecordEditorModule._

	implicit val scheduler: Scheduler = Scheduler.global

	val id = "record-editor"
	val name = "Record Editor"
	val url = ""

	/**
	 * Takes the execution context from the MongoDB system config, so database futures run on that
	 * pool rather than on the Monix scheduler above.
	 */
	implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt

	lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
		// With id "record-editor" this resolves to "js/elx-record-editor-client-fastopt.js" under
		// WebRootDir.
		def WebScript = s"js/elx-$id-client-fastopt.js"
		def WebRootDir: java.io.File = projectConfig.WebRootDir
	}
	lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

	/**
	 * Lazy, so the Typesafe Config lookup runs on first access, and a missing key throws at that
	 * point rather than at construction.
	 */
	lazy val AuditEnabled: Boolean = Elixir.get[Config].getBoolean("ambience.modules.record-editor.audit.enabled")

	/**
	 * Both vals are lazy, so route can refer to routes even though routes is declared after it.
	 */
	lazy val route: Handler = GravitySystem.fromRoutes(routes)
	lazy val routes: List[GravityRoute] = List(
		GravityRoute.path(GET, "*/index.html",						 RouteHelper.withModUser(id, buildIndexHtml)),
		GravityRoute.pathOnly(GET, "*/elx-launcher.js",		RouteHelper.withModUser(id, buildLauncher)),
		GravityRoute.pathOnly(GET, "*/elx-scripts.js",		 RouteHelper.withModUser(id, buildScripts)),

		GravityRoute.path(GET, "schema/*",								RouteHelper.withModUser(id, getSchemaSeg)),

		GravityRoute.path(POST, "add-record",							withModEditUser(postAdd)),
		GravityRoute.path(POST, "edit-record",						withModEditUser(postEditRecord)),
		GravityRoute.path(POST, "delete-record",					withModEditUser(postDeleteRecord)),
		GravityRoute.path(POST, "undelete-record",				withModEditUser(postUndeleteRecord)),
		GravityRoute.path(POST, "choice-local/*",					RouteHelper.withModUser(id, postChoiceLocalSeg)),
		GravityRoute.path(POST, "choice-other/*",					RouteHelper.withModUser(id, postChoiceOtherSeg)),
		GravityRoute.path(POST, "boolean-selector",				RouteHelper.withModUser(id, postBooleanSelector)),

		codeLoader.route
	)

	/**
	 * Gates write routes on the edit privilege. Users without it get ForbiddenHandler and inner is
	 * never built.
	 */
	def withModEditUser(inner: User => Handler): Handler =
		RouteHelper.withUser { user =>
			// This literal equals "mod-" + id + "-edit" from requiredPrivileges, so changing id
			// means changing this string as well.
			if (user.privileges.contains("mod-record-editor-edit"))
				inner(user)
			else
				ForbiddenHandler
		}

	/**
	 * The first path segment is the editor id. It is passed into the page extras only after
	 * permissionLoadIndexPage confirms the user can see that editor.
	 */
	def buildIndexHtml(user: User): Handler = GravityHelper.seg1 { recordEditorId => request =>
		val extras = Map("recordEditorId" -> recordEditorId.value)
		permissionLoadIndexPage(user, recordEditorId.value) flatMap {
			case true  => RouteHelper.buildIndexHtml(codeLoader, id, extras)(user)(request)
			case false => NotFoundResponseT("Record Editor not found")
		}
	}

	// The launcher handler implements special processing to permit individual record editors
	// to have their own i18n and parameters.  We save a reference to the record editor id
	// parameter in the extra lookup map and provide a new JSLogic function that uses the lookup.
	val JSLogic = Template(
		"""
			|elx = {};
			|elx.i18n = ${i18n:ui,recordeditor};
			|elx.parameters = ${elx-parameters};
			|$(document).ready(function() { new RuntimeLauncher("${recordEditorId}"); } );
			|""".stripMargin
	)
	/**
	 * extras is consulted first and RouteHelper.lookup only for keys it lacks, so
	 * ${recordEditorId} in JSLogic always takes the path segment. lift turns the map into a
	 * key-to-Option function for the substitution.
	 */
	def buildLauncher(user: User): Handler = GravityHelper.seg1 { recordEditorId => request =>
		val extras = scala.collection.Map("recordEditorId" -> recordEditorId.value)
		permissionLoadIndexPage(user, recordEditorId.value) flatMap {
			case true =>
				val lookupMap = extras.orElse(RouteHelper.lookup(codeLoader, user, request))
				Task.now(
					GravityResponse.javascript( JSLogic.substitute(lookupMap.lift) )
				)
			case false =>
				NotFoundResponseT("Record Editor not found")
		}
	}

	/**
	 * Unlike the page routes, this fetches the full editor document, because JSExtractor needs its
	 * content to build the script. A missing or inaccessible editor yields NotFoundResponseT.
	 */
	def buildScripts(user: User): Handler = GravityHelper.seg1 { recordEditorId => _ =>
		for {
			optDash <- getRecordEditor(user, recordEditorId.value, FindOptions())
			response <- optDash match {
										case Some(dash) =>
											JSExtractor(user, dash) map (s => GravityResponse.javascript(s.content))
										case None =>
											NotFoundResponseT
									}
		} yield response
	}

	/**
	 * All four filters must match. An editor whose "enabled" is false, that has no "name" field,
	 * or that the user's access filter excludes returns None just as an unknown id does.
	 */
	def getRecordEditor(user: User, recordEditorId: String, findOptions: FindOptions): Task[Option[Document]] = {
		URFilter2.accessFilterT(user) flatMap { allowed =>
			val withId		 = Filters.eq("_id", BsonString(recordEditorId))
			val enabled		= Filters.eq("enabled", BsonBoolean(true))
			val nameExists = Filters.exists("name")
			val filter		 = Filters.and(withId, enabled, nameExists, allowed)

			REUtil.recordEditorCltn.findO(filter, findOptions).firstOptionL
		}
	}

	def permissionLoadIndexPage(user: User, recordEditorId: String): Task[Boolean] =
		// Projects only "_id" because the caller needs nothing beyond whether a matching document
		// exists.
		getRecordEditor(user, recordEditorId, FindOptions.projections(Projections.include("_id"))).map(_.isDefined)

	def getSchemaSeg(user: User): Handler = GravityHelper.seg1 { dataset => _ =>
		DatasetIntegration.dataset(dataset.value) map { schemaOpt =>
			// flatMap merges two failures, an unknown dataset and a schema that buildSchema cannot
			// build, into one warning and a 404.
			schemaOpt flatMap SchemaHelper.buildSchema match {
				case Some(schema) => GravityResponse.json(schema.asJson)
				case None					=>
					log.warn("Schema not found for dataset " + dataset)
					NotFoundResponse
			}
		}
	}

	/**
	 * Logs the decode error with the raw body. A Left from RecordAdd is passed back to the client
	 * as the bad request message.
	 */
	def postAdd(user: User): Handler = GravityHelper.withJsonBody { json => _ =>
		json.as[NewRecord] match {
			case Right(newRecord) =>
				RecordAdd(user, newRecord) map {
					case Right(_)	=> OkResponse
					case Left(err) => BadRequestResponse(err)
				}
			case Left(err) =>
				log.error(s"postAdd can't decode json: " + json + ": " + err)
				BadRequestResponseT()
		}
	}

	def postEditRecord(user: User): Handler = GravityHelper.withJsonBody { json => _ =>
		// toOption discards circe's decode error, so the client receives only the fixed message
		// and nothing is logged.
		json.as[EditRecord].toOption match {
			case Some(recordEdit) =>
				RecordEdit(user, recordEdit) map {
					// Returns the updated document as indented extended JSON through
					// extendedJsonSettings.
					case Right(updatedRecord) => GravityResponse.json(updatedRecord.toJson(extendedJsonSettings))
					case Left(err)						=> BadRequestResponse(err)
				}
			case None =>
				BadRequestResponseT("Unable to decode EditRecord")
		}
	}

	/**
	 * Takes the same EditRecord payload as edit and undelete, so the client sends one shape for
	 * all three actions.
	 */
	def postDeleteRecord(user: User): Handler = GravityHelper.withJsonBody { json => _ =>
		json.as[EditRecord].toOption match {
			case Some(recordEdit) =>
				RecordDelete(user, recordEdit) map {
					case Right(_)	=> OkResponse
					case Left(err) => BadRequestResponse(err)
				}
			case None =>
				BadRequestResponseT("Unable to decode EditRecord")
		}
	}

	def postUndeleteRecord(user: User): Handler = GravityHelper.withJsonBody { json => _ =>
		json.as[EditRecord].toOption match {
			case Some(recordEdit) =>
				RecordUndelete(user, recordEdit) map {
					case Right(_)	=> OkResponse
					case Left(err) => BadRequestResponse(err)
				}
			case None =>
				BadRequestResponseT("Unable to decode EditRecord")
		}
	}

	/**
	 * The dataset name comes from the path, while the field and search text come from the body.
	 */
	def postChoiceLocalSeg(user: User): Handler = GravityHelper.seg1 { dataset =>
		GravityHelper.withJsonBody { json => _ =>
			json.as[DistinctFieldValue] match {
				case Right(distinct) =>
					ChoiceLoader.getLocalChoice(distinct, dataset.value) map GravityResponse.json
				case Left(err) =>
					log.error(s"postChoiceLocalSeg can't decode json: " + json + ": " + err)
					BadRequestResponseT()
			}
		}
	}

	/**
	 * Here the path segment is the search text, and the choice source comes from the body.
	 */
	def postChoiceOtherSeg(user: User): Handler = GravityHelper.seg1 { text =>
		GravityHelper.withJsonBody { json => _ =>
			json.as[ChoiceSource] match {
				case Right(source) =>
					ChoiceLoader.getOtherChoice(source, text.value) map GravityResponse.json
				case Left(err) =>
					log.error(s"postChoiceLocalSeg can't decode json: " + json + ": " + err)
					BadRequestResponseT()
			}
		}
	}

	def postBooleanSelector(user: User): Handler = GravityHelper.withJsonBody { json => _ =>
		json.as[BooleanSelectorInfo] match {
			case Right(selInfo) =>
				// Whatever BooleanSelector yields is sent as plain text through toString, not as
				// JSON.
				BooleanSelector(user, selInfo) map (i => GravityResponse.text(i.toString))
			case Left(err) =>
				log.error(s"postBooleanSelector can't decode json: " + json + ": " + err)
				BadRequestResponseT()
		}
	}

	/**
	 * Declares the view privilege "mod-record-editor" and the edit privilege that withModEditUser
	 * checks.
	 */
	override def requiredPrivileges: List[Privilege] = List(
		Privilege("mod-" + id, "Allowed to view Records"),
		Privilege("mod-" + id + "-edit", "Allowed to edit Records")
	)

	val extendedJsonSettings: JsonWriterSettings =
		// EXTENDED mode keeps BSON types such as ObjectId and dates as $oid and $date wrappers, so
		// they survive the round trip to the client.
		JsonWriterSettings.builder.indent(true).outputMode(JsonMode.EXTENDED).build
}

object RecordEditorModule {
	/**
	 * The body of choice-local requests. filter is optional raw JSON passed through to
	 * ChoiceLoader.getLocalChoice.
	 */
	final case class DistinctFieldValue(fieldName: String, text: String, filter: Option[Json])
}
