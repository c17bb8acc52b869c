/*
 * Serves HTTP endpoint requests by finding a named chain in the user's chain set and running it.
 * The chain must contain an HttpEndpoint step. apply first resolves the chain through
 * getValidChain and adds request details with augmentStructure. Streamed-JSON mode then runs the
 * chain directly and sends its records as JSON lines. Every other mode runs the chain as a queued
 * job, collects the job's results and shapes them into bytes, a redirect, a single JSON object or
 * a JSON array. Lookup and job failures travel as a ready-made GravityResponse in a Left and are
 * returned unchanged.
 */
package ambience.etl.endpoint

import ambience.api.Jobs.JobDefinition
import ambience.api.{ChainRunner, Jobs}
import ambience.etl.ChainSetLoader.getRawChainSet
import ambience.etl.ChainSetManager.{
  BytesMode,
  JsonRecordMode,
  JsonStreamedMode,
  RedirectMode
}
import ambience.etl.Helpers.{BytesResponse, JSONResponse}
import ambience.etl.result.HttpEndpoint
import ambience.etl.runtime.queue.QueueHelper
import ambience.etl.{
  BsonToJsonString,
  ChainSetId,
  ChainSetName,
  ETLChain,
  ETLChainSet,
  ETLRecord,
  ETLStep,
  ETLStepType
}
import ambience.module.UserDB.User
import ambience.queue.QueueManager.JobException
import ambience.queue.SystemQueueManager
import cats.implicits._
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.{Header, Headers, Status, UTF_8}
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse}
import com.alvator.webserver.I18N.getAcceptLanguage
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.Document
import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, BsonInt32, BsonString}

object EndpointHandler extends LoggingHelper2 {

  /**
   * Implicit scheduler that the Task and Observable operations in this object run on.
   */
  implicit lazy val scheduler: Scheduler = Scheduler.global

  /**
   * Produced only by getValidChain; httpEndpoint is the first step whose type is
   * result.HttpEndpoint, and its settings drive augmentStructure.
   */
  final case class ValidChain(
      chainSetId: ChainSetId,
      chain: ETLChain,
      httpEndpoint: ETLStep)

  /**
   * A Left from lookup short-circuits as the response; only JsonStreamedMode bypasses the job
   * queue.
   */
  def apply(er: EndpointRequest): Task[GravityResponse] =
    getValidChain(er).flatMap {
      case Right(chain) =>
        val aug = augmentStructure(er, chain)
        er.mode match {
          case JsonStreamedMode => handleEndpointStream(aug, chain.chainSetId)
          case _ => handleEndpointResponse(aug, chain.chainSetId)
        }
      case Left(response) => Task.now(response)
    }

  /**
   * Adds a "request" object to the init JSON only for the options enabled on the endpoint step.
   * For example, retainHeaders true and acceptLanguage false gives {"request":{"headers":[...]}}.
   * With both false the request is returned untouched.
   */
  def augmentStructure(er: EndpointRequest, chain: ValidChain): EndpointRequest = {
    val info = HttpEndpoint.getInfo(chain.httpEndpoint)
    val extras = List(
      if (info.retainHeaders) Some("headers" -> buildHeaders(er.request)) else None,
      if (info.acceptLanguage) Some("i18nLanguage" -> buildAcceptLanguage(er.request))
      else None
    ).flatten
    if (extras.nonEmpty) {
      er.mapInit(_.add("request", Json.fromFields(extras)))
    } else er
  }

  /**
   * Every header item becomes its own {name, value} object, so order and repeated header names are
   * kept.
   */
  def buildHeaders(request: GravityRequest): Json =
    Json
      .fromValues(request.headers.items.map(h => Json.obj(
        "name" -> Json.fromString(h.name),
        "value" -> Json.fromString(h.value)
      )))

  def buildAcceptLanguage(request: GravityRequest): Json =
    Json.fromString(getAcceptLanguage(request))

  /**
   * A missing chain, or a chain without an HttpEndpoint step, both answer 404 with a plain-text
   * message.
   */
  def getValidChain(er: EndpointRequest): Task[Either[GravityResponse, ValidChain]] =
    getChainSet(er.user, er.chainSetName).map {
      case Right(chainSet) =>
        chainSet.chains.get(er.chainName) match {
          case Some(chain) =>
            chain.steps.find(_.stepType == ETLStepType("result.HttpEndpoint")) match {
              case Some(httpEndpoint) =>
                ValidChain(ChainSetId(chainSet._id), chain, httpEndpoint).asRight
              case None =>
                val msg = "Chain " + er.chainName + " is not an HttpEndpoint"
                log.warn(msg)
                GravityResponse(Status.NotFound, body = DataBytes(msg)).asLeft
            }
          case None =>
            log.warn(s"Chainset ${er.chainSetName} chain ${er.chainName} not found")
            GravityResponse(Status.NotFound,
              body = DataBytes("Chain " + er.chainName + " not found")).asLeft
        }
      case Left(response) => response.asLeft[ValidChain]
    }

  def handleEndpointResponse(
      er: EndpointRequest,
      chainSetId: ChainSetId): Task[GravityResponse] =
    // The job's results are fetched only after the queue run succeeds, and they are gathered into
    // one list before the mode decides the response shape.
    runQueueRequest(er.user, chainSetId, er.chainSetName, er.chainName, er.initJson)
      .flatMap {
        case Right(jd) =>
          jobsAPI.getResults(jd.id, 0, None).toListL.map { docs =>
            er.mode match {
              case BytesMode => bytesModeResponse(docs)
              case RedirectMode => redirectModeResponse(docs)
              case JsonRecordMode =>
                // With no results, the body is {} with status OK. elxStatusCode is removed from
                // the body but still sets the HTTP status.
                val ret = docs.headOption.getOrElse(Document())
                val json = bsonToJsonIndented(ret - "elxStatusCode")
                JSONResponse(getStatus(ret), json)
              case _ =>
                docs match {
                  // Exactly one result is wrapped as a one-element array and keeps its
                  // elxStatusCode as the status.
                  case head :: Nil =>
                    val json = bsonToJsonIndented(head - "elxStatusCode")
                    JSONResponse(getStatus(head), s"[$json]")
                  case _ =>
                    // Zero or several results become an array of all records; here elxStatusCode
                    // is neither read nor removed. Zero results gives "[]".
                    JSONResponse(
                      docs
                        .map(bsonToJsonIndented)
                        .mkString("[", ",", "]")
                    )
                }
            }
          }
        case Left(response) => Task.now(response)
      }

  /**
   * Only the first record is used; its mimeType defaults to application/octet-stream.
   */
  def bytesModeResponse(docs: List[ETLRecord]): GravityResponse = {
    log.info(s"Http endpoint bytes mode endpoint with ${docs.size} document(s)")
    if (docs.size > 1) {
      log.warn("Only the first document bytes will be returned.")
    }
    docs.headOption match {
      case Some(doc) =>
        val status = getStatus(doc)
        val mimeType =
          doc.get[BsonString]("mimeType").map(_.getValue).getOrElse("application/octet-stream")
        val optFilename = doc.get[BsonString]("filename").map(_.getValue)
        // A binary "bytes" field is sent raw and a string is encoded as UTF-8. Any other value
        // gives an empty body and drops the filename.
        doc.get("bytes") match {
          case Some(bytes: BsonBinary) =>
            BytesResponse(status, bytes.getData, mimeType, optFilename)
          case Some(bytes: BsonString) =>
            BytesResponse(status, bytes.getValue.getBytes(UTF_8), mimeType, optFilename)
          case _ =>
            log.info("ETL chain returns no bytes")
            BytesResponse(status, Array.empty, mimeType, None)
        }
      case None =>
        // No records at all yields an empty 200 octet-stream response.
        BytesResponse(Status.OK, Array.empty, "application/octet-stream", None)
    }
  }

  // When elxStripId is set, the internal id fields are removed from the output as well
  def bsonToJsonIndented(doc: Document): String = {
    // Stripping happens only when elxStripId is a boolean true. The flag itself is always removed,
    // so {_id:1, a:2, elxStripId:true} renders as {"a":2}.
    val stripId = doc.get[BsonBoolean]("elxStripId").exists(_.getValue)
    if (stripId) {
      BsonToJsonString(doc - "_id" - "elxStripId" - "_elxIdx")
    } else BsonToJsonString(doc - "elxStripId")
  }

  /**
   * Same stripping rules as bsonToJsonIndented, but compact output keeps each record on one line
   * for the streamed format.
   */
  def bsonToJsonNoSpaces(doc: Document): String = {
    val stripId = doc.get[BsonBoolean]("elxStripId").exists(_.getValue)
    if (stripId) {
      BsonToJsonString.noSpaces(doc - "_id" - "elxStripId" - "_elxIdx")
    } else BsonToJsonString.noSpaces(doc - "elxStripId")
  }

  def redirectModeResponse(docs: List[ETLRecord]): GravityResponse = {
    log.info(s"Http endpoint redirect mode endpoint with ${docs.size} document(s)")
    if (docs.size > 1) {
      log.warn("Only the first document bytes will be returned.")
    }
    docs.headOption match {
      case Some(doc) =>
        // Falls back from location to elxLocation. If neither is a string, the literal "Missing
        // location" becomes the header value.
        val location = doc
          .get[BsonString]("location")
          .orElse(doc.get[BsonString]("elxLocation"))
          .map(_.getValue)
          .getOrElse("Missing location")
        // Falls back from statusCode to elxStatusCode, then to 303. Each must be a 32-bit int to
        // be picked up.
        val statusCode = doc
          .get[BsonInt32]("statusCode")
          .orElse(doc.get[BsonInt32]("elxStatusCode"))
          .map(_.getValue)
          .getOrElse(303)
        log.info(s"Redirecting to $location with statusCode $statusCode")
        val headers = Headers(Header.Location(location))
        GravityResponse(Status(statusCode), headers)
      case None =>
        log.warn("No record available for redirect endpoint")
        // An empty result list answers 400.
        Gravity.BadRequestResponse()
    }
  }

  def getChainSet(user: User, chainSetName: ChainSetName)
      : Task[Either[GravityResponse, ETLChainSet]] =
    // A chain set that cannot be loaded becomes a 404 naming it.
    getRawChainSet(user, chainSetName).map(
      _.toRight(GravityResponse(Status.NotFound,
                                body = DataBytes(s"ChainSet $chainSetName not found"))))

  /**
   * Resolved from Elixir on first use, then reused.
   */
  lazy val jobsAPI: Jobs = Elixir.get[Jobs]

  def handleEndpointStream(
      er: EndpointRequest,
      chainSetId: ChainSetId): Task[GravityResponse] =
    // Runs the chain in-process with the init JSON as its single input record, instead of going
    // through the queue.
    Task {
      log.info(s"handleEndpointStream(${er.user.name},${er.chainSetName},${er.chainName})")
      val chainRunner = Elixir.get[ChainRunner]
      val initDoc = ETLRecord(er.initJson.noSpaces)
      val oDocs = chainRunner.runChain(er.user,
                                       ChainRunner.ChainNameSpec(er.chainSetName.chainsetName,
                                                                 er.chainName),
                                       Observable.now(initDoc))
      val jsonLines =
        // Records are joined with newlines and have no trailing newline, so records A and B stream
        // as "A\nB".
        oDocs
          .map(bsonToJsonNoSpaces)
          .intersperse("", "\n", "")
          .map(_.getBytes(UTF_8))
      val headers = Headers(GravityResponse.Json)
      val bytes = DataBytes(jsonLines)
      GravityResponse(headers = headers, body = bytes)
    }.onErrorHandle { ex =>
      log.error(s"handleEndpointStream(${er.user.name},${er.chainSetName},${er.chainName}) error $ex")
      Gravity.BadRequestResponse("Error building endpoint stream")
    }

  def runQueueRequest(
      user: User,
      chainSetId: ChainSetId,
      chainSetName: ChainSetName,
      chainName: String,
      json: Json): Task[Either[GravityResponse, JobDefinition]] = {
    log.info(s"Running queue request ${user.name} ${chainSetName.chainsetName} $chainName")
    // The queue result is mapped into Either, and every Left message becomes a 400 through
    // httpError.
    val request =
      QueueHelper.buildRequestDocument(user, chainSetId, chainSetName, chainName, json)
    Elixir
      .get[SystemQueueManager]
      .run(request)
      .map(QueueHelper.buildQueueResult)
      .map(_.leftMap(httpError))
      .onErrorHandle {
        // JobException is logged at info level and its message is sent to the caller; any other
        // exception is logged as an error.
        case ex: JobException =>
          log.info(s"$ex for ${user.name} $chainSetId $chainName")
          httpError(ex.getMessage).asLeft[JobDefinition]
        case ex =>
          log.error(s"Unexpected error: $ex", ex)
          httpError(s"Unexpected error: $ex").asLeft[JobDefinition]
      }
  }

  // Status comes from elxStatusCode, defaulting to OK
  def getStatus(doc: ETLRecord): Status =
    // Only an Int32 value counts: elxStatusCode 201 gives Status(201), while a string value falls
    // back to OK.
    doc
      .get[BsonInt32]("elxStatusCode")
      .map(n => Status(n.getValue))
      .getOrElse(Status.OK)

  /**
   * Every error built here is a 400 carrying the given message.
   */
  def httpError(msg: String): GravityResponse = Gravity.BadRequestResponse(msg)

}
