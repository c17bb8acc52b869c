/*
 * The logviewer module reads log documents from MongoDB and turns them into HTTP responses. get
 * parses a JSON filter into a BSON filter, counts the matches and opens a stream of documents
 * sorted by _id, returning both as a Result. The build methods render that Result in one of three
 * ways: a JSON page with a total, a CSV download, or a line-delimited JSON download.
 * buildDownloadResponse picks between the two download formats by mime type. Most settings are
 * resolved lazily from Elixir, but OverrideDatabase and Database are plain vals, so config and
 * mongoDB are forced when the object initialises.
 */
package ambience
package logviewer

// ===========================================================================

import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

import io.circe._
import io.circe.generic.auto._

import monix.eval.Task
import monix.reactive.Observable

import org.mongodb.scala.bson.{collection, BsonDocument, BsonInt32}

import com.alvator.mongodb._

import com.alvator.arch._
import com.alvator.arch.param.Template
import com.alvator.gravity._
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse._
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}

import module._, UserDB.User

// ===========================================================================

object LogsModule extends LoggingHelper2 {

  // -------------------------------------------------------------------------

  val NL = "\n"

  // -------------------------------------------------------------------------

  final case class Result(count: Long, docs: Observable[collection.immutable.Document])

  // -------------------------------------------------------------------------
  // builders
  // -------------------------------------------------------------------------

  def buildCSV(request: DownloadRequest, doc: collection.immutable.Document): String = {
    // Each requested column becomes one field. Nested documents are written as JSON text and other
    // values through BsonUtils.asString, both CSV-quoted; a missing column yields an empty field,
    // so positions stay aligned with the header row.
    val all = request.columns.map { col =>
      BsonETL.get(doc, col) match {
        case Some(d: BsonDocument) => ensureQuoted(d.toJson())
        case Some(v)               => ensureQuoted(BsonUtils.asString(v))
        case None                  => ""
      }
    }
    all.mkString(",")
  }

  // -------------------------------------------------------------------------

  def ensureQuoted(s: String): String =
    // A value containing a double quote has every quote doubled and is wrapped, e.g. say "hi"
    // becomes "say ""hi""". A value with only commas is just wrapped, and anything else passes
    // unchanged.
    if (s.contains("\"")) '"' + s.replace("\"", "\"\"") + '"'
    else if (s.contains(",")) '"' + s + '"'
    else s

  // -------------------------------------------------------------------------

  def buildJson(request: DownloadRequest, doc: collection.immutable.Document): String = {
    val empty  = collection.immutable.Document()
    // Copies only the requested columns into a fresh document and skips columns absent from doc,
    // so the output lacks those keys rather than holding nulls.
    val subset = request.columns.foldLeft(empty) { case (acc, col) =>
      BsonETL.get(doc, col).map(v => BsonETL.put(acc, col, v)).getOrElse(acc)
    }
    subset.toJson()
  }

  // -------------------------------------------------------------------------

  def buildCSVResponse(moduleName: String, request: DownloadRequest, result: Result): Task[GravityResponse] = Task {
    log.info(s"buildCSVResponse $moduleName")
    val headers = Headers(
      ContentDisposition.attachment(moduleName + "-Records.csv"),
      Header.ContentType("text/csv; charset=utf-8")
    )
    val lines = {
      val header = Observable.now(request.columns.map(ensureQuoted).mkString(","))
      // The header row comes first, then one row per document, produced lazily as the body stream
      // is consumed.
      header ++ result.docs.map(doc => buildCSV(request, doc))
    }
    // intersperse puts NL only between lines, so the body has no trailing newline; each piece is
    // then encoded as UTF-8 bytes.
    val source = lines.intersperse(NL).map(_ getBytes UTF_8)
    val bytes = DataBytes(source)
    GravityResponse(headers = headers, body = bytes)
  }

  // -------------------------------------------------------------------------

  def buildLineDelimitedJsonResponse(moduleName: String, request: DownloadRequest, result: Result): Task[GravityResponse] = Task {
    log.info(s"buildLineDelimitedJsonResponse $moduleName")
    val headers = Headers(
      ContentDisposition.attachment(moduleName + "-Records.json"),
      Header.ContentType("application/json; charset=utf-8")
    )
    // Writes one JSON object per line; with no matching documents the body is empty.
    val source = result.docs.map(doc => buildJson(request, doc)).intersperse(NL).map(_ getBytes UTF_8)
    val bytes = DataBytes(source)
    GravityResponse(headers = headers, body = bytes)
  }

  // -------------------------------------------------------------------------

  def buildResultResponse(result: Result): Task[GravityResponse] = {
    for {
      // Unlike the download builders, this collects the whole stream into memory before writing,
      // so its size depends on the limit chosen in get.
      lines <- result.docs.map(_.toJson()).toListL
    } yield {
      val records = lines.mkString("[", ",\n", "]")
      // total is the count of all matches, not of returned records. For example, 250 matches with
      // a limit of 2 give total 250 and a two-element records array.
      val json = s"""{"total": ${result.count}, "records": $records }"""
      GravityResponse.json(json)
    }
  }

  // -------------------------------------------------------------------------

  def buildLauncher(template: Template)(user: User): Handler = { request =>
    val codeParams = RouteHelper.lookup(codeLoader, user, request)
    // timeZone is tried first, so serverTimeZone wins over a same-named code-loader parameter.
    // lift makes the combined lookup return None for unknown keys.
    val moreParams: PartialFunction[String, String] = timeZone

    Task.now(GravityResponse.javascript(template.substitute((moreParams orElse codeParams).lift)))
  }

  // -------------------------------------------------------------------------
  // deferred values
  // -------------------------------------------------------------------------

  lazy val projectConfig = Elixir.get[ProjectConfig]
  lazy val config        = projectConfig.config
  lazy val mongoDB       = Elixir.get[MongoDB]
  lazy val Limit         = config.getInt("ambience.logviewer.find-limit")

  // -------------------------------------------------------------------------

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript  = "js/elx-logviewer-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  // -------------------------------------------------------------------------
  // helpers
  // -------------------------------------------------------------------------

  val OverrideDatabase = config.getString("ambience.logviewer.override-database").trim

  /**
   * If override-database is blank after trimming, mongoDB.logs is used; otherwise the named
   * database is opened on the same client.
   */
  val Database =
    if (OverrideDatabase.isEmpty) {
      new RichMongoDatabase(mongoDB.logs)
    } else {
      log.info(s"Using OverrideDatabase: $OverrideDatabase")
      new RichMongoDatabase(mongoDB.mongoClient.getDatabase(OverrideDatabase))
    }

  // -------------------------------------------------------------------------

  def logRequest(json: Json): Option[LogRequest] = json.as[LogRequest].toOption

  def downloadRequest(json: Json): Option[DownloadRequest] = json.as[DownloadRequest].toOption

  // -------------------------------------------------------------------------

  def get(cltn: RichMongoCollection, request: DownloadRequest): Task[Result] =
    // request.limit is a flag: true caps the rows at the configured Limit, false streams every
    // match.
    get(cltn, LogRequest(request.filter, request.reverse), if (request.limit) Some(Limit) else None)

  // -------------------------------------------------------------------------

  def get(cltn: RichMongoCollection, request: LogRequest, limit: Option[Int]): Task[Result] = {
    val filterString = request.filter.noSpaces

    // The try turns synchronous failures, chiefly BsonDocument rejecting an unparsable filter
    // string, into a failed Task. Failures raised later inside the count Task are not caught here.
    try {
      log.info(s"Filter: $filterString")
      val filter = BsonDocument(filterString)
      for {
        count <- cltn.countDocumentsT(filter)
      } yield {
        // Sorts by _id ascending, or descending when reverse is set.
        val order   = BsonDocument("_id" -> BsonInt32(if (request.reverse) -1 else 1))
        // Only the sort order and limit are set; the other options are passed as None.
        val options = FindOptions(None, Some(order), None, limit)
        Result(count, cltn.findO(filter, options))
      }
    } catch {
      case ex: Exception =>
        log.error(s"Error with filter: $filterString $ex")
        Task.raiseError(new RuntimeException(s"Invalid filter: $filterString"))
    }
  }

  // -------------------------------------------------------------------------

  def handleError(t: Task[GravityResponse]): Task[GravityResponse] = t onErrorHandle { ex =>
    // Any failure of the wrapped task, including an invalid filter, becomes a bad request with a
    // generic message; the details go only to the log.
    log.error(s"Error: $ex", ex)
    BadRequestResponse("Filter find error")
  }

  // -------------------------------------------------------------------------

  def buildDownloadResponse(moduleName: String, request: DownloadRequest)(result: Result): Task[GravityResponse] = for {
    _        <- Task(log.info("buildDownloadResponse"))
    response <- request.mimeType match {
      case "text/csv"        => buildCSVResponse(moduleName, request, result)
      case "application/json" => buildLineDelimitedJsonResponse(moduleName, request, result)
      // Any other mime type yields a bad-request response instead of a failed task.
      case mt  =>
        log.error(s"Unsupported mime-type: $mt")
        BadRequestResponseT
    }
  } yield response

  // -------------------------------------------------------------------------

  def timeZone: PartialFunction[String, String] =
    // Only the key serverTimeZone is defined. Its value is the full display name of the JVM's
    // default zone in the default locale.
    Map("serverTimeZone" -> ZoneId.systemDefault().getDisplayName(TextStyle.FULL, Locale.getDefault))
}
