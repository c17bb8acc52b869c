/*
 * Serves the record-editor management screens over HTTP. A route list maps GET and POST paths to
 * handlers, and most of them are wrapped in withModUser so each handler receives the module user.
 * The handlers read dataset schemas, chainsets, database collections and field names from the
 * Mongo databases named in configuration. A document route loads and saves record editors through
 * RecordEditorManager. New editors are either copied from an existing editor with JsonProcessor
 * actions or built by merging a name, an owner and workgroups into a blank template.
 */
package ambience.recordeditor

import ambience.arch.Arch
import ambience.codex.BulkRoute
import ambience.framework.{UUIDDocumentRoute2, ElxFrameJs}
import ambience.gravity.GravityHelper
import ambience.gravity.GravityHelper.{seg1, parameter}
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.RouteHelper.{buildIndexHtml, withModUser}
import ambience.module.UserDB.User
import ambience.module.{Module, PrivilegeSupplier, ProjectConfig}
import ambience.recordeditor.Model._
import ambience.recordeditor.editor.{ChoiceLoader, DatasetIntegration}
import ambience.recordeditor.manager.UploadHandler.{postUpload, postUploadZip}
import ambience.recordeditor.manager._
import ambience.recordeditor.editor.SchemaHelper
import ambience.recordeditor.migration.Migration
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.param.Template
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexDB
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor._
import com.alvator.gravity.Gravity.{GET, POST, NotFoundResponse, BadRequestResponseT, BadRequestResponse, Handler}
import com.alvator.gravity.{GravityRoute, Gravity, GravityRequest, GravityResponse, GravitySystem}
import com.alvator.gravity.GravityResponse.{json => jsonResponse}
import com.alvator.json.JsonLens
import com.alvator.mongodb.{RichMongoCollection, RichMongoDatabase, MongoDB}
import com.alvator.webserver.CodeLoader.Options
import com.alvator.webserver.{Avatar, DynamicCodeLoader}
import java.io.File

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._

import monix.eval.Task

import scala.jdk.CollectionConverters._

object RecordEditorManagementModule {

  /**
   * Holds the fields of a record editor document; when built in code, access and lastModified
   * default to empty JSON objects.
   */
  final case class RecordEditorManagementUploadStructure(_id: String,
                                                         name: String,
                                                         description: String,
                                                         owner: String,
                                                         access: Json = Json.fromFields(Nil),
                                                         version: String,
                                                         dataset: DatasetDefinition,
                                                         canDelete: Boolean,
                                                         canAdd: Boolean,
                                                         enabled: Boolean,
                                                         fields: List[RecordField],
                                                         lastModified: Json = Json.fromFields(Nil)
                                                        )

}

import RecordEditorManagementModule._
class RecordEditorManagementModule(projectConfig: ProjectConfig,
                                   val auditAppender: AuditAppender,
                                   val mongoDB: MongoDB,
                                   codexDB: CodexDB
                                  ) extends Module with PrivilegeSupplier with LoggingHelper2 {
  /**
   * The id is reused in the page url, the audit component, the privilege name
   * "mod-record-editors-edit" and every withModUser guard, so changing it changes all of them.
   */
  val id: String = "record-editors"
  val name: String = "Record Editors"
  val url: String = s"$id/index.html"

  /**
   * Shared JSON constants used when assembling the blank editor template.
   */
  val EmptyArray: Json = Json.fromValues(Nil)
  val EmptyObject: Json = Json.fromFields(Nil)
  val EmptyString: Json = Json.fromString("")
  val True: Json = Json.fromBoolean(true)
  val False: Json = Json.fromBoolean(false)

  lazy val avatar = new Avatar(projectConfig)

  /**
   * It is lazy, so the manager is only built on first use, after the module it receives has
   * finished construction; docRouteForRecordEditors depends on it.
   */
  lazy val recordEditorManager = new RecordEditorManager(this)
  lazy val docRouteForRecordEditors: UUIDDocumentRoute2 = newUUIDDocumentRoute()

  val workgroupSupport: WorkgroupSupport = new WorkgroupSupport(this)

  lazy val bulkRoute = new BulkRoute("record-editors", Collections.recordEditorsT)

  /**
   * Read once from the system config, this list is both the allow-list checked by postFieldsSeg
   * and postChoiceOther and the set of databases getDatabaseMap opens.
   */
  lazy val datasetsDbNames: List[String] = mongoDB.sysConfig.config.getStringList("ambience.import.databases").asScala.toList

  /**
   * Points the dynamic code loader at the client script and the project web root; the index page,
   * the launcher script and codeLoader.route all use it.
   */
  lazy val codeLoaderOptions: Options = new Options {
    override def WebScript: String = "js/elx-record-editor-client-fastopt.js"
    override def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)
  lazy val AuditComponent: Component = Component(id, "main")

  /**
   * Starts from RecordEditorJson and deep-merges defaults over it, so the keys given here win.
   * Then it strips _id so that a blank editor carries no identifier of its own.
   */
  val PureRecordEditor: Json = {
    RecordEditorJson.deepMerge(Json.fromFields(
      List(
        "description" -> EmptyString, "access" -> Json.fromFields(List("roles" -> EmptyArray, "rolesName" -> EmptyString)),
        "lastModified" -> Json.fromString(""), "version" -> EmptyString,
        "enabled" -> True)
    )).mapObject(_.remove("_id"))
  }

  /**
   * Launcher script template: the ${...} placeholders are template parameters, and the ready
   * handler starts JSLauncher once the page DOM has loaded.
   */
  val JSLogic = Template(
    """
                           |elx = {};
                           |elx.i18n = ${i18n:ui,recordeditor};
                           |elx.parameters = ${elx-parameters};
                           |$(document).ready(function() { new JSLauncher(); } );
                           |""".stripMargin)

  /**
   * Lazy because routes is declared after it, so a strict val would see routes before it is
   * initialized.
   */
  lazy val route: Handler = GravitySystem.fromRoutes(routes)
  /**
   * Paths with a leading * take a record editor id segment, while the bare "datasets" and
   * "chainsets" paths take a wg query parameter instead. The bulk prefix is not wrapped in
   * withModUser. The final GravityRoute.all entry catches any remaining path.
   */
  lazy val routes: List[GravityRoute] = List(
    GravityRoute.path(Gravity.GET, "index.html", withModUser(id)(buildIndexHtml(codeLoader, id))),
    GravityRoute.pathOnly(GET, "elx-launcher.js", withModUser(id)(ElxFrameJs(codeLoader, JSLogic))),
    GravityRoute.path(GET, "data/*", withModUser(id)(getDataSeg)),
    GravityRoute.path(GET, "*/datasets", withModUser(id)(getDatasets)),
    GravityRoute.path(GET, "datasets", withModUser(id)(getDatasetsForWorkgroup)),
    GravityRoute.path(GET, "*/chainsets", withModUser(id)(getChainsets)),
    GravityRoute.pathOnly(GET, "chainsets", withModUser(id)(getChainsetsForWorkgroup)),
    GravityRoute.path(GET, "collections", withModUser(id)(getCollections)),
    GravityRoute.path(GET, "schema/*", withModUser(id)(getSchemaSeg)),
    GravityRoute.path(POST, "fields/*", withModUser(id)(postFieldsSeg)),
    GravityRoute.path(POST, "choice-other", withModUser(id)(postChoiceOther)),
    GravityRoute.path(POST, "add", withModUser(id)(postAdd)),
    GravityRoute.pathOnly(POST, "upload", withModUser(id)(postUpload)),
    GravityRoute.pathOnly(POST, "upload-zip", withModUser(id)(postUploadZip)),
    GravityRoute.pathPrefix("bulk", bulkRoute.handler),
    codeLoader.route,
    GravityRoute.all(withModUser(id) { user =>
      // A document route handler is obtained for the current user on every request that reaches
      // the catch-all.
      docRouteForRecordEditors.route(user).handler
    })
  )

  /**
   * A missing editor gives 404, and so does a failed load, because dataRoute recovers errors into
   * None.
   */
  def getDataSeg(user: User): Handler = seg1 { uuid => implicit request =>
    dataRoute(user, uuid.value).map( _ match {
      case Some(json) => jsonResponse(json)
      case None => NotFoundResponse
    })
  }

  def getDatasets(user: User): Handler = seg1 { reId => implicit request =>
    DatasetBuilder.getDatasets(user, reId.value) map (list => jsonResponse(list.asJson))
  }

  def getDatasetsForWorkgroup(user: User): Handler = parameter("wg") { wgId => implicit request =>
    DatasetBuilder.getDatasetsForWorkgroup(user, wgId) map (list => jsonResponse(list.asJson))
  }

  /**
   * The Left message is dropped and the client always gets the same fixed bad-request text.
   */
  def getChainsets(user: User): Handler = seg1 { reId => implicit request =>
    ChainSetBuilder.getChainsetChoices(user, reId.value) map {
      case Right(m) =>
        jsonResponse(m.asJson)
      case Left(msg) =>
        BadRequestResponse("fetching chainsets list failed")
    }
  }

  def getChainsetsForWorkgroup(user: User): Handler = parameter("wg") { wgId => implicit request =>
    ChainSetBuilder.getChainsetChoicesForWorkgroup(user, wgId) map {
      case Right(m) =>
        jsonResponse(m.asJson)
      case Left(msg) =>
        BadRequestResponse("fetching chainsets list failed")
    }
  }

  /**
   * Encodes the list of (database, collection names) pairs; circe writes each tuple as a
   * two-element array, e.g. [["db1",["a","b"]]].
   */
  def getCollections(user: User): Handler = { implicit request =>
    getCollectionNames().map { dbCollections =>
      jsonResponse(dbCollections.asJson)
    }
  }

  /**
   * Returns 404 both when the dataset is unknown and when SchemaHelper cannot build a schema from
   * it.
   */
  def getSchemaSeg(user: User): Handler = seg1 { dataset => implicit request =>
    DatasetIntegration.dataset(dataset.value).map { schemaOpt =>
      schemaOpt.flatMap(SchemaHelper.buildSchema) match {
        case Some(schema) =>
          jsonResponse(schema.asJson)
        case _ =>
          log.warn("Schema not found for dataset " + dataset)
          NotFoundResponse
      }
    }
  }

  /**
   * The database comes from the path segment and the collection name from the trimmed text body.
   * Databases outside datasetsDbNames are refused before any Mongo access.
   */
  def postFieldsSeg(user: User): Handler = seg1 { dbName =>

    GravityHelper.withTextBody { cltnName => implicit request: GravityRequest =>
      if (!datasetsDbNames.contains(dbName.value)) {
        BadRequestResponseT
      } else {
        val cltn = getRichCollection(dbName.value, cltnName.trim)

        // Field names come from the keys of the first document only, minus _id. Fields that appear
        // only in later documents are not reported.
        cltn.findO().map{_.keys.filterNot(_ == "_id")}.firstOptionL.map {
          case Some(v) =>
            jsonResponse(v.asJson)
          case None =>
            jsonResponse("[]")
        }
      }
    }
  }

  /**
   * Decodes a ChoiceSource and loads the choices for its field with an empty second argument and
   * no option. The reply is an object with either a msg key or a choice array.
   */
  def postChoiceOther(user: User): Gravity.Handler = GravityHelper.withJsonBody { json => implicit request =>
    json.as[ChoiceSource] match {
      case Right(source) if datasetsDbNames.contains(source.database) =>

        import source._
        val cltn = getRichCollection(database, collection)
        val choiceResult = ChoiceLoader.loadChoice(cltn, field, "", None).map {
          case Left(msg) => Json.obj("msg" -> Json.fromString(msg))
          case Right(ls) => Json.obj("choice" -> Json.fromValues(ls.map(_.asJson)))
        }
        choiceResult.map(result => jsonResponse(result))

      case Right(_) =>
        BadRequestResponseT

      case Left(err) =>
        log.error(s"postChoiceOther can't decode json: $json: $err")
        BadRequestResponseT
    }
  }

  /*
      Create a record editor based on a pre-existing record editor, or create
      a blank record editor
   */
  def postAdd(user: User): Gravity.Handler = GravityHelper.withJsonBody { json => implicit request: GravityRequest =>
    // The workgroupId step is wrapped in Some, so a missing workgroup becomes "" and never fails
    // the for. Name and copyFrom are required, though, and a blank editor needs copyFrom: "".
    // Example: {"name":"A","copyFrom":""} builds a blank editor with no workgroups.
    val params = for {
      name <- json.hcursor.downField("name").as[String].toOption.map(RecordEditorName.apply)
      workgroupId <- Some(json.hcursor.downField("workgroupId").as[String].toOption.getOrElse(""))
      copyFrom <- json.hcursor.downField("copyFrom").as[String].toOption.map(RecordEditorId.apply)
    } yield (name, workgroupId, copyFrom)

    params match {
      case Some((name, workgroupId, copyFrom)) =>
        // The save goes through the overridden save in newUUIDDocumentRoute, so it reaches
        // recordEditorManager.save.
        prepareNewRecordEditor(user, name, workgroupId, copyFrom)
          .flatMap(json => docRouteForRecordEditors.save(user, json))

      case None =>
        BadRequestResponseT
    }
  }

  /**
   * Opens a new database wrapper on every call and does no allow-list check itself, so callers
   * must validate dbName first.
   */
  def getRichCollection(dbName: String, cltnName: String): RichMongoCollection =
    new RichMongoDatabase(mongoDB.mongoClient.getDatabase(dbName)).getRichCollection(cltnName)

  /**
   * Anonymous subclass whose save delegates to the manager, turning Right into a JSON reply and
   * Left into GravityHelper.toResponse.
   */
  private def newUUIDDocumentRoute(): UUIDDocumentRoute2 = new UUIDDocumentRoute2(recordEditorManager, "mod-record-editors-edit") {
    override def save(user: User, json: Json): Task[GravityResponse] =
      recordEditorManager.save(user, json) map {
        case Right(value) => jsonResponse(value)
        case Left(msg) => GravityHelper.toResponse(msg)
      }
  }

  /**
   * When the loaded editor has a fields array, each element is passed through
   * Migration.handleField and the array is written back. Then handlePreviousJson runs on the whole
   * document. Any thrown error is logged and becomes None.
   */
  def dataRoute(user: User, uuid: String): Task[Option[Json]] = {
    recordEditorManager.get(user, uuid).map { _ map { json =>
      val fieldJsonOpt =
        JsonLens.root.fields.arr.getOption(json)
          .map(_.map(Migration.handleField))

      val result = fieldJsonOpt.map { arrJson => json.mapObject(_.add("fields", arrJson.asJson)) }
        .getOrElse(json)

      Migration.handlePreviousJson(result)
    } }.onErrorRecover { case x: Throwable =>
      log.error("dataRoute failed: " + x, x)
      None
    }
  }

  /**
   * Returns a function so it can be mapped over the Option from the manager. Its actions remove
   * _id and add name, owner and workgroups for the copying user.
   */
  def copy(user: User, name: RecordEditorName, workgroupId: String): Json => Json = {
    val actions = List(
      Remove(JsonPath("_id")), Add(None, "name", Json.fromString(name.value)),
      Add(None, "owner", Json.fromString(user.id)), Add(None, "workgroups", workgroupJsonArray(workgroupId))
    )
    json => JsonProcessor.run(actions, json)
  }

  /**
   * An empty copyFrom selects the blank template. An id that the manager cannot find falls back to
   * the blank template with a warning instead of failing.
   */
  def prepareNewRecordEditor(user: User,
                             name: RecordEditorName,
                             workgroupId: String,
                             copyFrom: RecordEditorId): Task[Json] = {

    if (copyFrom.value.isEmpty) {
      Task.now(blankRecordEditor(user, name, workgroupId))
    } else {
      recordEditorManager.get(user, copyFrom.value).map { reply =>
        val jsonOpt = reply.map(copy(user, name, workgroupId))
        jsonOpt.getOrElse {
          log.warn(s"Can't locate record editor $copyFrom, using blank")
          blankRecordEditor(user, name, workgroupId)
        }
      }
    }
  }

  /**
   * Deep-merges the caller-specific keys over PureRecordEditor, so the template's remaining
   * defaults stay in place.
   */
  def blankRecordEditor(user: User, name: RecordEditorName, workgroupId: String): Json =
    PureRecordEditor.deepMerge(Json.obj(
      "name" -> Json.fromString(name.value),
      "owner" -> Json.fromString(user.id),
      "workgroups" -> workgroupJsonArray(workgroupId)
    ))

  /**
   * Builds the workgroups JSON array from whatever Arch.opts yields for the id, each value as a
   * JSON string.
   */
  def workgroupJsonArray(workgroupId: String): Json =
    Json.fromValues(Arch.opts(workgroupId).toList.map(Json.fromString))

  /**
   * Renames a prefixed name such as "x:y" to its prefix when that prefix also exists as a plain
   * name. Duplicates are kept, and order is preserved. Example: ["sales","sales:2020","hr:x"]
   * becomes ["sales","sales","hr:x"], and "hr:x" stays because there is no plain "hr".
   */
  def merge(dds: Seq[DatasetDefinition]): Seq[DatasetDefinition] = {
    val ddPlainNames = dds.map(_.name).filterNot(_.contains(":"))

    dds.map { dd =>
      val idx = dd.name.indexOf(":")
      if (idx >= 0) {
        val dsName = dd.name.substring(0, idx)
        if (ddPlainNames.contains(dsName)) {
          dd.copy(name = dsName)
        } else dd
      }
      else dd
    }
  }
  
  /**
   * The privilege name resolves to "mod-record-editors-edit", the same string given to the
   * document route.
   */
  override def requiredPrivileges: List[Privilege] = List(
    Privilege(s"mod-$id-edit", "Allowed to edit Record Editor Management")
  )

  /**
   * Builds one Task per configured database and sequences them into a list of (name, collections)
   * pairs. Pair order follows the Map, not the config list.
   */
  def getCollectionNames(): Task[List[(String, Seq[String])]] = {
    val fs = getDatabaseMap().map { case (name, db) =>
      db.listCollectionNamesO().toListL.map(list => name -> list)
    }.toList

    Task.sequence(fs)
  }

  /**
   * Duplicate database names in the config collapse into a single entry through toMap.
   */
  def getDatabaseMap(): Map[String, RichMongoDatabase] =
    datasetsDbNames.map { name =>
      name -> new RichMongoDatabase(mongoDB.mongoClient.getDatabase(name))
    }.toMap

}
