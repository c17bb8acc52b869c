/*
 * Runs an ETL source step that, for each incoming record, sends an HTTP POST to a URL templated
 * from that record's fields and returns the record extended with the outcome. Configuration is the
 * step JSON merged over the standard REST defaults; the panel methods edit that same
 * configuration. Records flow from build through run and catchErrors into run2, which builds the
 * request, executes it, then passes the response to handleResponse before closing it. A failure
 * for one record is handed to logRecord with the original record and does not end the stream.
 */
package ambience.etl.src

import ambience.bson.BsonETL
import ambience.etl.rest.RESTCategory
import ambience.etl.rest.RESTCategory.StandardInfo
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.src.SourceCategory.withResponseHeaders
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, StepContext}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.{ErrorEx, Info}
import com.alvator.arch.{Crypt, LoggingHelper2, MimeInfo, Path, enrichInputStream}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.http.client.methods.{CloseableHttpResponse, HttpUriRequest, RequestBuilder}
import org.apache.http.entity.{ContentType, StringEntity}
import org.bson.BsonDocument
import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, BsonInt32, BsonString}

import java.net.URI

object PostRawReader extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("src.PostRawReader")

  type Info = RESTCategory.StandardInfo

  val InfoJson: Json = RESTCategory.StandardInfoJson

  /**
   * Per-record state. uri is lazy, so a malformed url is only parsed inside buildRequest's Task,
   * where the error is caught by catchErrors.
   */
  final case class Progress(cxt: StepContext, info: Info, doc: ETLRecord, url: String) {
    lazy val uri = new URI(url)
  }

  def createRequestBuilder(): RequestBuilder = RequestBuilder.post()

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Step JSON overrides the defaults key by key, so any setting missing from the step takes its
    // default value.
    val json = InfoJson.deepMerge(step.json)
    // A decode failure becomes a BuildError; on success run(cxt) is the flow applied to the record
    // stream.
    json.as[Info].bimap(error(step, _), run(cxt))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = for {
    secretChoices <- RESTCategory.getSecretChoices(cxt.user)
  } yield {
    val json = InfoJson.deepMerge(step.json)
    // Undecodable JSON falls back to a default StandardInfo so the panel still renders.
    val info = json.as[StandardInfo].toOption.getOrElse(StandardInfo())
    val urlField = PanelItem.text("url", "URL", info.url)
    val bodyField = PanelItem.text("bodyField", "Body Field", info.bodyField)
    val secretField = PanelItem.select("clientCertName", "Client Certificate", Json.fromString(info.clientCertName), secretChoices)
    val includeHeadersInResponse = RESTCategory.IncludeHeaders.Select(info.includeResponseHeaders)

    val multiHeaderPanel = {
      val headerName = PanelItem.text("name", "Name", "")
      val headerValue = PanelItem.text("value", "Value", "")
      val blankHeader = Panel(List(headerName, headerValue))

      // Each configured header becomes one row; blankHeader is the empty row used as the template
      // for added rows.
      PanelItem.multi("headers", "Headers", blankHeader, info.headers.map(_.asJson))
    }

    Panel(List(urlField, bodyField, secretField, includeHeadersInResponse, multiHeaderPanel))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Re-encoding the decoded info stores the full normalized configuration; a decode error is
    // returned as its message in Left.
    val json = InfoJson.deepMerge(results)

    json.as[StandardInfo].bimap(_.message, { info =>
      val updated = info.asJson
      step.copy(json = updated)
    })
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    StepContext.withStepContext(cxt, stepType.id)(run2(_, info, from))

  def run2(cxt: StepContext, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles one record at a time, keeping output order equal to input order.
    from.mapEval(catchErrors(cxt, info))

  def catchErrors(cxt: StepContext, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    // The URL is substituted per record, so each record can target a different endpoint.
    val url = RESTCategory.substitute(doc, info.url)
    val progress = Progress(cxt, info, doc, url)

    run2(progress).onErrorRecoverWith {
      case err =>
        cxt.cxt.logRecord(doc, ErrorEx(s"Error reading from $url (${info.url})", err))
    }
  }

  def run2(progress: Progress): Task[ETLRecord] = for {
    _ <- Task(progress.cxt.log(Info(s"Connecting to ${progress.url}")))
    ret <- RESTCategory.withClient(progress.cxt.cxt, progress.info) { httpclient =>
      for {
        request <- buildRequest(progress)
        response <- Task(httpclient.execute(request))
        // Task.defer keeps handleResponse's reads inside the task, and guarantee closes the
        // response whether it succeeds, fails or is cancelled.
        ret <- Task.defer(handleResponse(progress, response)).guarantee(Task(response.close()))
      } yield ret
    }
  } yield ret

  def handleResponse(progress: Progress, response: CloseableHttpResponse): Task[ETLRecord] = {
    val headers = response.getAllHeaders.map(h => h.getName -> h.getValue)
    headers.foreach(h => progress.cxt.debug(s"Response header: ${h._1}=${h._2}"))
    // The MIME type comes from the URL path's extension, not from the response's Content-Type
    // header.
    val mimeType = MimeInfo.mimeType(Path(progress.uri.getPath))
    val bytes = RESTCategory.bodyBytes(response)
    val code = response.getStatusLine.getStatusCode
    val headerBuilder: ETLRecord => ETLRecord = withResponseHeaders(progress.info.includeResponseHeaders, headers)
    // Any code below 300 counts as success, e.g. 201 stores the body under "bytes", while 404
    // stores it under "error" with success false.
    if (code < 300) {
      val doc2 = headerBuilder(
        progress.doc.updated(
          "success" -> BsonBoolean(true),
          "statusCode" -> BsonInt32(code),
          "bytes" -> BsonBinary(bytes),
          "mimeType" -> BsonString(mimeType.value)))

      progress.cxt.cxt.logRecord(doc2, Info(s"Fetched ${bytes.length} bytes from ${progress.url}"))
    } else {
      val doc2 = headerBuilder(
        progress.doc.updated(
          "success" -> BsonBoolean(false),
          "statusCode" -> BsonInt32(code),
          "error" -> BsonBinary(bytes)))

      progress.cxt.cxt.logRecord(doc2, Info(s"Failed with code $code ${response.getStatusLine.getReasonPhrase} from ${progress.url}"))
    }
  }

  def buildRequest(progress: Progress): Task[HttpUriRequest] = Task {
    val builder = createRequestBuilder().setUri(progress.uri)

    progress.info.headers.foreach { header =>
      // Header values are substituted from the record first, then passed through
      // Crypt.encPrefixDecrypt before being added.
      val value = Crypt.encPrefixDecrypt(RESTCategory.substitute(progress.doc, header.value))
      builder.addHeader(header.name, value)
    }

    // A string body is sent as-is and a document as its JSON text, both labelled application/json;
    // any other value or a missing field sends the POST with no body and only logs a debug
    // message.
    BsonETL.get(progress.doc, progress.info.bodyField) match {
      case Some(str: BsonString) =>
        builder.setEntity(new StringEntity(str.getValue, ContentType.APPLICATION_JSON))

      case Some(doc: BsonDocument) =>
        builder.setEntity(new StringEntity(doc.toJson, ContentType.APPLICATION_JSON))

      case Some(x) =>
        progress.cxt.debug(s"Unexpected bodyField value: $x")

      case None =>
        progress.cxt.debug(s"Body field ${progress.info.bodyField} is missing")
    }

    builder.build()
  }
}
