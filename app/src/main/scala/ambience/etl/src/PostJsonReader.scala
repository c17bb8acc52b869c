/*
 * Runs an ETL step that sends one HTTP POST per incoming record, taking the JSON body from a field
 * of that record, and adds the response status, body bytes, MIME type and optionally the response
 * headers to the record. build decodes the step settings over defaults and returns a flow that
 * calls run. run opens a step context, and each record then passes through catchErrors, run2,
 * buildRequest and handleResponse in turn. buildPanel and savePanel turn the same settings into an
 * editing form and back. mapEval handles records one at a time, so requests within a stream are
 * sequential.
 */
package ambience
package etl
package src

import java.net.URI

import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.http.client.methods.{ CloseableHttpResponse, HttpUriRequest, RequestBuilder }
import org.apache.http.entity.{ ContentType, StringEntity }
import org.bson.{ BsonDocument, BsonString }
import org.mongodb.scala.bson.{ BsonBinary, BsonBoolean, BsonInt32 }

import com.alvator.arch._

import ambience.bson._
import ambience.etl._
import ambience.etl.rest.{ ParameterInfo, RESTCategory }
import ambience.etl.rest.RESTCategory._
import ambience.etl.serverui._
import ambience.panel.Panel

/*
 * Read from an HTTP POST request using a JSON body field and append the result to the record.
 */
object PostJsonReader extends PanelBuilder with LoggingHelper2 {

    /* -- Types ----------------------------------------------------------------------------------*/

    type Info = StandardInfo

    /* -- Constants ------------------------------------------------------------------------------*/

    val stepType = ETLStepType("src.PostJsonReader")

    /**
     * Default settings; step JSON is deep-merged on top of them, so any key a step omits takes its
     * default value.
     */
    val InfoJson = StandardInfoJson

    /* -- Helpers --------------------------------------------------------------------------------*/

    final case class Progress(cxt: StepContext, info: Info, doc: ETLRecord, url: String) {
        /**
         * Lazy, so a malformed substituted URL throws only on first use inside buildRequest's
         * Task, where catchErrors can recover from it.
         */
        lazy val uri  = new URI(url)
    }

    /**
     * Each call returns a new POST builder, so headers and the entity set for one record never
     * carry over to the next.
     */
    def createRequestBuilder() = RequestBuilder.post()

    /* -- Build Flow -----------------------------------------------------------------------------*/

    def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
        val json = InfoJson.deepMerge(step.json)
        // A decode failure becomes a BuildError; on success the Right is a function from the input
        // stream to the output stream.
        json.as[StandardInfo].bimap (
            err => error(step, err),
            info => { from => run(cxt)(info)(from) }
        )
    }

    def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
        for {
            secretChoices   <- getSecretChoices(cxt.user)
        } yield {
            val json = InfoJson.deepMerge(step.json)
            // Falls back to StandardInfo() when the stored JSON does not decode, so the form still
            // opens with default values.
            val info = json.as[Info].toOption getOrElse StandardInfo()

            val urlField                = PanelItem.text("url", "URL", info.url)
            val bodyField               = PanelItem.text("bodyField", "Body Field", info.bodyField)
            val secretField             = PanelItem.select("clientCertName", "Client Certificate", Json.fromString(info.clientCertName), secretChoices)
            val includeHeadersInResponse   = IncludeHeaders.Select(info.includeResponseHeaders)

            val headerName          = PanelItem.text("name", "Name", "")
            val headerValue         = PanelItem.text("value", "Value", "")
            val blankHeader         = Panel(List(headerName, headerValue))
            // Each saved header becomes one name/value row, and blankHeader is the template for
            // rows the user adds.
            val multiHeaderPanel    = PanelItem.multi("headers", "Headers", blankHeader, info.headers.map(_.asJson))

            Panel(List[Panel.Item](urlField, bodyField, secretField, includeHeadersInResponse, multiHeaderPanel))
        }

    def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
        val json = InfoJson.deepMerge(results)
        // Form results are merged over the defaults; only the step's json is replaced, and a
        // decode failure is reported as its message text.
        json.as[Info].bimap(
            err     => err.message,
            newInfo => step.copy(json = newInfo.asJson)
        )
    }

    /* -- Run ------------------------------------------------------------------------------------*/

    def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
        StepContext.withStepContext(cxt, stepType.id) { stepCxt => run2(stepCxt, info, from) }

    def run2(cxt: StepContext, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] = from mapEval { doc =>
        catchErrors(cxt, info)(doc)
    }

    def catchErrors(cxt: StepContext, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
        // Record values are substituted into the URL template, while info.url keeps the raw
        // template for the error message.
        val url = substitute(doc, info.url)
        val progress = Progress(cxt: StepContext, info: Info, doc: ETLRecord, url: String)
        // Any failure, such as a bad URL, a connection error or an unreadable body, is logged
        // against the record, and logRecord's result is emitted instead, so one bad record does
        // not end the stream.
        run2(progress).onErrorRecoverWith {
            case ex: Throwable => cxt.cxt.logRecord(doc, LogMessage.ErrorEx(s"Error reading from ${url} (${info.url})", ex))
        }
    }

    def run2(progress: Progress): Task[ETLRecord] = {
        for {
            _          <- Task { progress.cxt.log(LogMessage.Info(s"Connecting to ${progress.url}")) }
            ret        <- RESTCategory.withClient(progress.cxt.cxt, progress.info) { httpclient =>
                for {
                    request    <- buildRequest(progress)
                    response   <- Task { httpclient.execute(request) }
                    // Task.defer keeps handleResponse's eager work, such as reading the body,
                    // inside the task, so guarantee closes the response on success, failure or
                    // cancellation.
                    ret        <- Task.defer(handleResponse(progress, response)).guarantee(Task { response.close() })
                } yield ret
            }
        } yield ret
    }

    def handleResponse(progress: Progress, response: CloseableHttpResponse): Task[ETLRecord] = {
        val headers = response.getAllHeaders.map { h => h.getName -> h.getValue }
        headers foreach { h => progress.cxt.debug(s"Response header: ${h._1}=${h._2}") }

        // The MIME type is derived from the request URL's path, not from any response header.
        val mimeType = MimeInfo.mimeType(Path(progress.uri.getPath))
        val bytes = RESTCategory.bodyBytes(response)
        val code = response.getStatusLine.getStatusCode
        // Partially applied, so both branches add response headers according to the
        // includeResponseHeaders setting.
        val headerBuilder = SourceCategory.withResponseHeaders(progress.info.includeResponseHeaders, headers)_

        // Codes below 300 count as success. For example, 200 stores the body under "bytes" with a
        // mimeType, while 404 sets success to false and stores the body under "error" without a
        // mimeType.
        if (code < 300) {
            val doc2 = headerBuilder(progress.doc.updated(
                "success"       -> BsonBoolean(true),
                "statusCode"    -> BsonInt32(code),
                "bytes"         -> BsonBinary(bytes),
                "mimeType"      -> org.mongodb.scala.bson.BsonString(mimeType.value)
            ))
            progress.cxt.cxt.logRecord(doc2, LogMessage.Info(s"Fetched ${bytes.length} bytes from ${progress.url}"))
        } else {
            val doc2 = headerBuilder(progress.doc.updated(
                "success"       -> BsonBoolean(false),
                "statusCode"    -> BsonInt32(code),
                "error"         -> BsonBinary(bytes)
            ))
            progress.cxt.cxt.logRecord(doc2, LogMessage.Info(s"Failed with code $code ${response.getStatusLine.getReasonPhrase} from ${progress.url}"))
        }
    }

    def buildRequest(progress: Progress): Task[HttpUriRequest] = Task {
        val builder = createRequestBuilder().setUri(progress.uri)

        progress.info.headers.foreach { header =>
            // Header values get record substitution and are then passed through
            // Crypt.encPrefixDecrypt before they are sent.
            builder.addHeader(header.name, Crypt.encPrefixDecrypt(substitute(progress.doc, header.value)))
        }

        // A string field is sent as is and a document is serialised with toJson. Any other type,
        // or a missing field, is only logged at debug level, and the POST is sent without a body.
        BsonETL.get(progress.doc, progress.info.bodyField) match {
            case Some(jsonStr: BsonString)      => builder.setEntity(
                new StringEntity(jsonStr.getValue, ContentType.APPLICATION_JSON)
            )
            case Some(jsonDoc: BsonDocument)    => builder.setEntity(
                new StringEntity(jsonDoc.toJson(), ContentType.APPLICATION_JSON)
            )
            case Some(x)                        => progress.cxt.debug(s"Unexpected bodyField value: ${x}")
            case None                           => progress.cxt.debug(s"Body field ${progress.info.bodyField} is missing")
        }
        builder.build()
    }
}
