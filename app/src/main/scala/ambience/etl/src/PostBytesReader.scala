/*
 * Defines an ETL source step that sends one HTTP POST per incoming record and adds the response to
 * that record. Step JSON is merged over the InfoJson defaults and decoded as the standard REST
 * info in three places: when building the flow, when building the settings panel and when saving
 * it. At run time each record's URL is substituted from the record, buildRequest adds headers and
 * a body, and the request runs on a client from RESTCategory.withClient. handleResponse then
 * records the status and bytes, and the response is closed afterward.
 */
package ambience.etl.src

import cats.implicits._
import ambience.etl.BsonFlow
import ambience.etl.Builder.Context
import ambience.etl.BuildError
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.rest.{ParameterInfo, RESTCategory}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.http.client.methods._
import org.mongodb.scala.bson._

object PostBytesReader extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("src.PostBytesReader")

  type Info = RESTCategory.StandardInfo
  val InfoJson = RESTCategory.StandardInfoJson

  def createRequestBuilder() = RequestBuilder.post()

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // deepMerge lets keys in the step's own JSON override the defaults; a decode failure becomes a
    // BuildError, and success yields a flow that calls run with the decoded info.
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(
      err => error(step, err),
      info => (from: Observable[ETLRecord]) => run(cxt)(info)(from)
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    RESTCategory.getSecretChoices(cxt.user).map { secretChoices =>
      val json = InfoJson.deepMerge(step.json)
      // If decoding fails, the panel falls back to an empty StandardInfo so it can still render.
      val info = json.as[Info].toOption.getOrElse(RESTCategory.StandardInfo())

      val urlField    = PanelItem.text("url", "URL", info.url)

      val bodyField   = PanelItem.text("bodyField", "Body Field", info.bodyField)

      val secretField = PanelItem.select("clientCertName", "Client Certificate",
        Json.fromString(info.clientCertName), secretChoices)

      val includeHeadersInResponse = RESTCategory.IncludeHeaders.Select(info.includeResponseHeaders)

      val headerName       = PanelItem.text("name", "Name", "")
      val headerValue      = PanelItem.text("value", "Value", "")
      val blankHeader      = Panel(List(headerName, headerValue))
      val multiHeaderPanel = PanelItem.multi("headers", "Headers",
        blankHeader, info.headers.map(h => h.asJson))

      Panel(List(urlField, bodyField, secretField, includeHeadersInResponse, multiHeaderPanel))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      // The panel results are merged over the defaults and re-encoded, replacing the step's whole
      // json; a decode failure returns its message as a Left.
      val json = InfoJson.deepMerge(results)
      json.as[Info].bimap(
        err => err.message,
        info => {
          val newJson = info.asJson
          step.copy(json = newJson)
        }
      )
    }
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // mapEval handles records one at a time in order, so each request finishes before the next
    // starts.
    from.mapEval(doc => run(cxt, info)(doc))
  }

  final case class Progress(cxt: Context, info: Info, doc: ETLRecord, url: String) {
    /**
     * Lazy, so the URL is parsed only when first read, in buildRequest.
     */
    lazy val uri = new java.net.URI(url)
  }

  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    val url = RESTCategory.substitute(doc, info.url)
    val progress = Progress(cxt, info, doc, url)

    for {
      _ <- cxt.logT(LogMessage.Info(s"Connecting to $url"))
      ret <- RESTCategory.withClient(cxt, info) { httpclient =>
        // bracket makes sure response.close runs whether handleResponse succeeds, fails or is
        // cancelled.
        buildRequest(progress)
          .flatMap(request => Task(httpclient.execute(request)))
          .bracket(response => handleResponse(progress, response))(response => Task(response.close()))
      }
    } yield ret
  }

  def handleResponse(progress: Progress, response: CloseableHttpResponse): Task[ETLRecord] = {
    val headers = response.getAllHeaders.map(h => (h.getName, h.getValue))
    val bytes   = RESTCategory.bodyBytes(response)
    val code    = response.getStatusLine.getStatusCode
    val headerBuilder = SourceCategory.withResponseHeaders(progress.info.includeResponseHeaders, headers)_

    // Any code below 300 counts as success; for example 204 is stored as success, while 404 stores
    // the body under error with success false.
    if(code < 300) {
      // The MIME type comes only from the URL path, not from the response headers.
      val mimeType = MimeInfo.mimeType(Path(progress.uri.getPath))
      val doc2 = headerBuilder(progress.doc.updated(
        "success" -> BsonBoolean(true), "statusCode" -> BsonInt32(code),
        "bytes" -> BsonBinary(bytes), "mimeType" -> BsonString(mimeType.value)))

      progress.cxt.logT(LogMessage.Info(s"Fetched ${bytes.length} bytes from ${progress.url}")).as(doc2)
    } else {
      val doc2 = headerBuilder(progress.doc.updated(
        "success" -> BsonBoolean(false), "statusCode" -> BsonInt32(code), "error" -> BsonBinary(bytes)))

      progress.cxt.logT(
        LogMessage.Info(s"Failed with code $code ${response.getStatusLine.getReasonPhrase} from ${progress.url}")
      ).as(doc2)
    }
  }

  def buildRequest(progress: Progress): Task[HttpUriRequest] = {
    val builder = createRequestBuilder().setUri(progress.uri)

    progress.info.headers.foreach{ (header: ParameterInfo) =>
      // Placeholders are substituted from the record before Crypt.encPrefixDecrypt is applied to
      // the header value.
      builder.addHeader(header.name, Crypt.encPrefixDecrypt(
        RESTCategory.substitute(progress.doc, header.value)))
    }

    // getBody attaches the body taken from bodyField, and the request is built only after that
    // Task completes.
    RESTCategory.getBody(progress.cxt, progress.doc, progress.info.bodyField, builder).map { _ =>
      builder.build()
    }
  }
}
