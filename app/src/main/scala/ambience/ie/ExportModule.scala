/*
 * Serves the export web module: its routes deliver the client page and launcher script, list the
 * database's collections, infer a collection's schema, and run an export. An export request body
 * is decoded into an ExportInfo, the collection's schema is inferred, ExportHandler writes an
 * export file, and that file is streamed back as a download, gzipped if asked, then deleted when
 * streaming ends. Each request gets a short random id that tags its log lines.
 */
package ambience
package ie

import java.nio.file.Files
import java.util.UUID.randomUUID

import scala.util.{Failure, Success, Try}

import com.alvator.arch.param.Template
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler

import com.alvator.arch._
import com.alvator.webserver.CodeLoader.Options
import com.alvator.webserver._
import com.alvator.gravity._
import com.alvator.gravity.Gravity.{GET, POST}

import ambience.exportdata.ExportInfo
import ambience.gravity.GravityHelper._
import ambience.ie.db._
import ambience.ie.exportdata._
import ambience.ie.Compression._
import ambience.ie.Codec._
import ambience.module.{Module, ProjectConfig, RouteHelper}
import ambience.module.UserDB.User
import RouteHelper.{lookup, withModUser}

import ExportHandler.ExportFileInfo

class ExportModule(val projectConfig: ProjectConfig) extends Module with LoggingHelper2 {
  import ExportModule._
  import projectConfig._

  // Registration must come before the lookup on the next line, which asks Elixir for an ExportDB.
  Elixir.register[ExportDB, ExportMongoDB]
  val exportDB = Elixir.get[ExportDB]

  /// Module

  val id      = "export"
  val name    = "Exports"
  val url     = "export/index.html"
  lazy val route = GravitySystem.fromRoutes(routes)

  /// Implementation

  implicit val scheduler: Scheduler = SystemScheduler.global
  /**
   * Lazy, so the config key is read only on first use, from debugLogic.
   */
  lazy val DEBUG               = pc.getBoolean("export.debug")
  lazy val codeLoaderOptions   = new Options {
    def WebScript = "js/elx-import-export-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }
  lazy val codeLoader          = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * infer-schema uses a prefix match because the database and collection follow it as two path
   * segments, which seg2 reads.
   */
  lazy val routes = List(
    GravityRoute.path("index.html",        withModUser(id) { user => RouteHelper.buildIndexHtml(codeLoader, id, user) }),
    GravityRoute.pathOnly(GET,  "elx-launcher.js", withModUser(id) { indexLauncher(Logic) }),

    GravityRoute.path(GET,  "data-collections", withModUser(id) { getDataCollections }),
    GravityRoute.path(POST, "data",             withModUser(id) { postData }),
    GravityRoute.pathPrefix(POST, "infer-schema", withModUser(id) { inferSchema }),
    codeLoader.route
  )

  // elx-launcher.js
  def indexLauncher(template: Template)(user: User): Gravity.Handler = request => {
    // The template's placeholders are filled from these per-user values; lift turns the lookup
    // into an Option-returning function.
    val values = lookup(codeLoader)(user)(request)
    Task {
      GravityResponse.javascript(
        template.substitute(values.lift)
      )
    }
  }

  def postData(user: User): Gravity.Handler = withTextBody { infoStr => _ =>
      // The first 8 characters of a UUID are the hex digits before the first hyphen; this id tags
      // every log line of the request.
      val uuid = randomUUID().toString.take(8)
      handleExportData(uuid, infoStr)
  }

  def getDataCollections(user: User): Gravity.Handler = _ =>
    for {
      all <- exportDB.getCollectionNames()
    } yield {
      // Duplicate keys in the returned pairs collapse, with the last one kept.
      val map = all.toMap
      GravityResponse.json(map.asJson)
    }

  def inferSchema(user: User): Gravity.Handler = request =>
     seg2(request) { (database, collection) =>
       val uuid = randomUUID().toString.take(8)
       InferSchema(uuid, database.value, collection.value).map { schema =>
         GravityResponse.json(schema.asJson)
       }
     }

  /**
   * The steps run in order, and any failure skips the rest. The timer starts after the debug step,
   * so the elapsed time covers schema inference, the export and building the response, not
   * streaming the body.
   */
  def handleExportData(uuid: String, infoStr: String) = {
    val ret = for {
      info   <- Task(toExportInfo(infoStr))
      _      <- logInfo(s"[$uuid] handleExportData begin $info")
      _      <- debugLogic(uuid)
      start  <- Task(System.currentTimeMillis)
      schema <- InferSchema(uuid, info.database, info.collection)
      res    <- ExportHandler.run(uuid, schema, info)
      r      <- Task { toExportResponse(uuid, info, res) }
      _      <- logInfo(s"[$uuid] handleExportData end ${info.exportId}. Elapsed time: ${System.currentTimeMillis - start}ms")
    } yield r

    // Any error, including an undecodable ExportInfo, becomes a bad request; the detail goes only
    // to the log.
    ret.onErrorRecover {
      case x: Throwable =>
        log.error(s"[$uuid] Error in handleExportData: $x", x)
        Gravity.BadRequestResponse("Error in handleExportData")
    }
  }

  def debugLogic(uuid: String): Task[Unit] = Task {
    if (DEBUG) {
      log.info(s"[$uuid] -- ExportHandler debug information --")
      log.info(s"[$uuid] Call Tree: ${LoggingHelper.callTree(25)}")
    }
  }

  /**
   * A Left carries ExportHandler's message back to the client. A Right becomes a download response
   * whose body is streamed after this returns, so the logged time measures only building it.
   */
  def toExportResponse(uuid: String, info: ExportInfo, result: Either[String, ExportFileInfo]) = {
    result match {
      case Left(msg) =>
        Gravity.BadRequestResponse(msg)

      case Right(fileInfo) =>
        try {
          val start = System.currentTimeMillis
          log.info(s"[$uuid] Streaming response")
          val source = getSource(info, fileInfo, uuid)
          // For example, exportType "csv" with gzip on gives the file name "<collection>.csv.gz".
          val ext    = if (info.gzipExport) s"${info.exportType}.gz" else info.exportType

          import GravityResponse._
          import Gravity.Header._
          import Gravity.Headers

          val contentDisposition = ContentDisposition.attachment(s"${info.collection}.$ext")
          val contentType = ContentType(getContentType(info.exportType, info.gzipExport))
          val headers = Headers(contentDisposition, contentType)

          val res = GravityResponse(headers = headers, body = source)

          val stop = System.currentTimeMillis
          log.info(s"Export Response [$uuid] completed. Elapsed time: ${stop - start}ms")

          res
        } catch {
          case ex: Exception =>
            log.error(s"toExportResponse(uuid=$uuid): $ex", ex)
            // A failure while building the response yields status 204 with no body.
            GravityResponse(Gravity.Status(204))
        }
    }
  }

  def getSource(info: ExportInfo, fileInfo: ExportFileInfo, uuid: String) = {
    // With gzip on, the file's bytes are compressed through gzipO; otherwise they are sent as they
    // are.
    val db =
      if (info.gzipExport)
        DataBytes(gzipO(fileInfo.path.toFile))
      else
        DataBytes(fileInfo.path.toFile)

    // the export file is deleted once streaming has ended, whether it completed, failed or was cancelled
    DataBytes(db.observable.guarantee(release(uuid, fileInfo)))
  }

  def release(uuid: String, fileInfo: ExportFileInfo) = Task {
    log.info(s"[$uuid] Streaming completed")

    // A failed delete is only logged, so it never changes the response already sent.
    Try(Files.delete(fileInfo.path)) match {
      case Success(_) =>
        log.info(s"[$uuid] File deleted ${fileInfo.path.toString}")
      case Failure(ex) =>
        log.error(s"[$uuid] File deletion failed: $ex", ex)
    }
  }

  /**
   * The body is decoded as is first. If that fails, each URL-encoded quote "%22" is turned back
   * into a double quote and decoding is tried once more. A second failure throws, which
   * handleExportData turns into a bad request.
   */
  def toExportInfo(text: String) = {
    decodeExportInfo(text) match {
      case Right(fm) => fm
      case Left(_) =>
        decodeExportInfo(text.replace("%22", "\"")) match {
          case Right(fm) => fm
          case Left(err) => throw new RuntimeException(s"Invalid ExportInfo: $err")
        }
    }
  }

  /**
   * Gzip overrides the format's own type, and any unknown format falls back to the default type.
   */
  def getContentType(importType: String, gzipped: Boolean) =
    if (gzipped)
      "application/x-gzip"
    else
      importType match {
        case "csv"  => MimeTypes.CSV.value
        case "bson" => "application/ubjson"
        case "json" => MimeTypes.JSON.value
        case "xlsx" => MimeTypes.XLSX.value
        case _      => MimeTypes.DEFAULT.value
      }

  /**
   * The message is by-name, so it is built only when the Task runs.
   */
  def logInfo(msg: => String) = Task {
    log.info(msg)
  }
}

object ExportModule {

  /**
   * indexLauncher fills the ${...} placeholders per user, and the script then starts Export once
   * the page is ready.
   */
  val Logic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,mime-types,export};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new Export(); } );
      |""".stripMargin
  )

}
