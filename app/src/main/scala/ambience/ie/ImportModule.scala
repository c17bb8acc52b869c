/*
 * Serves the import web module: the client page and its launcher script, listings of audit
 * entries, collections and dataset names, analysis of uploaded files, import and revert runs, and
 * per-collection category checks. Every route except codeLoader.route is wrapped in
 * RouteHelper.withModUser(id), which hands each handler the requesting User. Uploaded files are
 * paired with a detected ImportType as FileImport values, and each is analysed into a
 * FileAnalysisResult. List responses are built by joining each element's JSON text into an array
 * string, so an empty list yields "[]".
 */
package ambience
package ie

import scala.util.Try

import com.alvator.gravity.Gravity._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._

import monix.eval._
import monix.execution._

import com.alvator.arch._
import com.alvator.arch.param._
import com.alvator.gravity._
import com.alvator.webserver._

import api._
import module._
import db._
import importdata._
import gravity._
import ambience.importdata.ImportModel._
import module.UserDB.User

object ImportModule
{
  /**
   * Placeholders are filled by indexLauncher; maxContentLength is inserted inside quotes, so the
   * client receives it as a string, not a number.
   */
  val Logic = Template("""
    |elx = {};
    |elx.i18n = ${i18n:ui,mime-types,import};
    |elx.parameters = ${elx-parameters};
    |elx.import = {};
    |elx.import = {
    |    maxContentLengthStr : "${maxContentLength}"
    |};
    |$(document).ready(function() { new Import(); } );
    |""".stripMargin)

  import ImportTypeDetector._

  final case class FileImport(user : User, file : FileUploadItem, importType : ImportType)
  {
    /**
     * Lazy, so the upload bytes are inspected for gzip only when first asked, for example by
     * toFileInfo.
     */
    lazy val isGZip : Boolean = FileUploadUtil.isGZipped(file.data)
  }

  object FileImport
  {
    /**
     * A missing content type falls back to application/octet-stream, and the import type is stored
     * as its toString text.
     */
    def toFileInfo(fi : FileImport) : FileInfo =
      FileInfo(
        contentType =  fi.file.optContentType.
                         getOrElse("application/octet-stream"),
        fileName    =  fi.file.filename,
        fileSize    =  fi.file.length,
        isGZip      =  fi.isGZip,
        importType  =  fi.importType.toString
      )
  }
}

class ImportModule(val projectConfig : ProjectConfig) extends Module with LoggingHelper2
{
  import ImportModule._

  // ***** Module members

  val id   : String = "import"
  val name : String = "Imports"
  val url  : String = "import/index.html"

  // ***** Configuration

  Elixir.register[ImportDB, ImportMongoDB]

  lazy val datasetsAPI  : Datasets  = Elixir.get[Datasets]

  /**
   * A strict val resolved during construction, after the Elixir.register call above has run.
   */
  val importDB : ImportDB = Elixir.get[ImportDB]

  /**
   * 150 * 1024 * 1024 = 157286400 bytes.
   */
  private val DefaultBytes =  157286400L // 150 MB

  /**
   * Try absorbs a missing or unparsable config key and falls back to DefaultBytes; being lazy, the
   * config is read on first use.
   */
  lazy val MaxContentLength : Long =
    Try(projectConfig.pc.getBytes("import.max-content-length").longValue).
    getOrElse(DefaultBytes)

  /**
   * Implicit scheduler available to the Task-based handlers.
   */
  implicit val scheduler: Scheduler = SystemScheduler.global

  lazy val codeLoaderOptions = new CodeLoader.Options
  {
    def WebScript  : String = "js/elx-import-export-client-fastopt.js"
    def WebRootDir : java.io.File = projectConfig.WebRootDir
  }

  lazy val codeLoader : DynamicCodeLoader =
    new DynamicCodeLoader(codeLoaderOptions)

  // ***** Module members

  lazy val route : Handler = GravitySystem.fromRoutes(routes)

  /**
   * Fixed paths are listed first, then codeLoader.route, and last the catch-all that splits the
   * remaining path into database and collection segments.
   */
  lazy val routes : List[GravityRoute] =
    List(
      GravityRoute.path(
        GET,      "index.html",        RouteHelper.withModUser(id) {
        RouteHelper.buildIndexHtml(
          codeLoader, id, Map.empty
        )
      }),
      GravityRoute.pathOnly(
        GET,      "elx-launcher.js",   RouteHelper.withModUser(id) {
        indexLauncher(Logic)
      }),
      GravityRoute.path(
        GET,      "data-audit",        RouteHelper.withModUser(id) {
        dataAudit
      }),
      GravityRoute.path(
        GET,      "data-collections",  RouteHelper.withModUser(id) {
        getDataCollections
      }),
      GravityRoute.path(
        GET,      "ds-names",          RouteHelper.withModUser(id) {
        getDSNames
       }),
      GravityRoute.path(
        POST,     "file",              RouteHelper.withModUser(id) {
        postFile
      }),
      GravityRoute.path(
        POST,     "import",            RouteHelper.withModUser(id) {
        postImport
      }),
      GravityRoute.path(
        POST,     "revert",            RouteHelper.withModUser(id) {
        postRevert
      }),
      codeLoader.route,
      GravityRoute.all(                RouteHelper.withModUser(id) {
        segHandler
      })
    )

  /**
   * Keys come first from RouteHelper.lookup; the Map fallback supplies only maxContentLength. lift
   * turns the combined partial function into a lookup returning Option for substitute.
   */
  def indexLauncher(template : Template)(user : User) : Handler =
    request => {
      val lookup =
        RouteHelper.lookup(codeLoader, user)(request) orElse Map(
          "maxContentLength"  -> MaxContentLength.toString
        )

      Task(
        GravityResponse.javascript(
          template.substitute(lookup.lift)
      ))
    }

  def dataAudit(user : User) : Handler = _ =>
    importDB.getAuditList(user).map(
      ul => GravityResponse.json(ul.map(_.toJson).mkString("[",",","]"))
    )

  /**
   * toMap turns the name pairs into a JSON object; if a key repeats, the later pair wins.
   */
  def getDataCollections(user : User) : Handler = _ =>
    importDB.getCollectionNames().map(
      all => GravityResponse.json(all.toMap.asJson)
    )

  def getDSNames(user : User) : Handler = _ =>
    datasetsAPI.getDatasets(user).map(
      all => GravityResponse.json(all.map(_.value).asJson)
    )

  /**
   * The optional "p" parameter is a password passed both to type detection and to analysis. Only
   * FileUploadItem form items are kept, so an upload with no files yields "[]".
   */
  def postFile(user : User) : Handler = request => {
    val optPassword = request.parameter("p")

    val fiList : List[FileImport] = request.formItems.items.collect {
      case fui : FileUploadItem => fui
    }.map(fui => FileImport(user, fui, ImportTypeDetector.detect(fui, optPassword).importType))

    handleImportAnalysis(fiList, optPassword)
  }

  /**
   * A body that does not decode as ItemImportRequest is logged in full and answered with
   * BadRequestResponseT; otherwise each ImportRunner result becomes one array element.
   */
  def postImport(user : User) : Handler =
    GravityHelper.withJsonBody(json => _ =>
      json.as[ItemImportRequest] match {
        case Left(msg) => {
          log.info(s"Failed to handle Import request: ${json.noSpaces}")
          log.error(msg)
          BadRequestResponseT
        }
        case Right(req) => {
          ImportRunner.run(user, req).map(
            results => GravityResponse.json(
              results.map(_.asJson).mkString("[",",","]")
          ))
        }
      }
    )

  def postRevert(user : User) : Handler =
    GravityHelper.withJsonBody(json => _ =>
      json.as[ItemImportRequest] match {
        case Left(msg) => {
          log.info(s"Failed to handle Revert request: ${json.noSpaces}")
          log.error(msg)
          BadRequestResponseT
        }
        case Right(req) =>
          // The revert result is discarded; success is an empty GravityResponse.
          RevertRunner.revert(user, req).as(GravityResponse())
      }
    )

  def segHandler(user : User) : Handler =
    // Takes two path segments, database then collection, and forwards their values.
    GravityHelper.seg2((database : Segment, collection : Segment) =>
      segDataHandler(user, database.value, collection.value)
    )

  def segDataHandler(user : User, database : String, collection : String) : Handler =
    GravitySystem.fromRoutes(List(
      GravityRoute.path("data-category", dataCategory(user, database, collection)),
      GravityRoute.path("data-validate", dataValidate(user, database, collection))
    ))

  def dataCategory(user : User, database : String, collection : String) : Handler = _ =>
    importDB.getCategoryList(database, collection).map(
      list => GravityResponse.json(Json.fromValues(
        list.map(Json.fromString)
    )))

  def dataValidate(user : User, database : String, collection : String) : Handler =
    // Both category and name are read as request parameters; a valid pair yields an empty
    // response, an invalid one BadRequestResponse.
    GravityHelper.parameters("category", "name") {
      case (category, name) => _ =>
        importDB.validateCategoryAndName(database, collection, category, name).map(
          isValid => if (isValid)
            GravityResponse()
          else
            BadRequestResponse()
        )
    }

  def handleImportAnalysis(
    files : List[FileImport], password : Option[String]
  ) : Task[GravityResponse] = {
    import GravityResponse.json

    log.info(s"Import upload received ${files.size} file(s) for analysis")

    // One Task per file; Task.sequence keeps results in the same order as the files list.
    val tasks : List[Task[FileAnalysisResult]] =
      files.map(fi => handleImportAnalysis(fi, password))

    val results : Task[List[FileAnalysisResult]] =
      Task.sequence(tasks)

    results.map(results => {
      val jsonStr : String =
        results.map(_.asJson).mkString("[",",","]")

      json(jsonStr)
    })
  }

  import AnalysisHandler._

  def handleImportAnalysis(
    fi : FileImport, password : Option[String]
  ) : Task[FileAnalysisResult] = {
    import ImportTypeDetector._

    fi.importType match {
      // Unknown types skip handleAnalysis and report UnsupportedFileType with the file's info.
      case Unknown => Task(
        UnsupportedFileType(
          FileImport.toFileInfo(fi)
        ))

      case _       => handleAnalysis(fi, password)
    }
  }
}
