/*
 * Validates JSON against the schema bundled at /schemas/oas3-schema.json, runs ad hoc HTTP test
 * calls and converts between JSON and YAML, returning each result as a Monix Task. Validation
 * loads the schema resource and builds a justify service and schema from it. It then streams the
 * pretty-printed JSON through a reader whose problem messages are collected as strings. A test
 * call becomes an Apache HttpClient request through buildTest and buildHeaders. An unknown method
 * or an unparsable URL yields the shared bad-request response instead of a network call.
 */
package ambience.apieditor.editor

import java.io.{ByteArrayInputStream, StringReader}
import java.net.URI
import java.util.function.Consumer

import ambience.apieditor.APITestCall
import com.alvator.arch.DataBytes
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{Gravity, GravityResponse}
import io.circe.yaml._
import io.circe.yaml.parser._
import io.circe.yaml.syntax._
import io.circe.{Json, ParsingFailure}
import monix.eval.Task
import monix.execution.Scheduler
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.core5.http.io.HttpClientResponseHandler
import org.apache.hc.core5.http.io.entity.StringEntity
import org.apache.hc.core5.http.message.{BasicClassicHttpRequest, BasicHeader}
import org.apache.hc.core5.http.{ClassicHttpRequest, ClassicHttpResponse, ContentType, Header, Method}
import org.leadpony.justify.api.{JsonSchema, JsonValidationService}

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try, Using}

object APIEditorManager {
  final case class Validation(service: JsonValidationService, schema: JsonSchema)

  implicit lazy val exeCxt: Scheduler = Scheduler.global

  /**
   * Each call reloads and re-parses the schema, and the result is a JSON array of error strings
   * that is empty when the content passes.
   */
  def validate(content: Json): Task[Json] =
    for {
      v <- buildValidation()
      r <- Task(doValidation(v, content))
      j <- Task(Json.fromValues(r.map(Json.fromString))) } yield j

  def doValidation(v: Validation, content: Json): Seq[String] = {

    var out = ListBuffer[String]()

    // Drop the location prefix (everything up to the first ']') from each problem message
    val errors: Consumer[String] = s => {
      // For example, "[1,5][/info] missing" becomes "Schema error: [/info] missing"; when there is
      // no ']', indexOf gives -1 and the whole message is kept.
      val i = s.indexOf("]")
      out += "Schema error: " + s.substring(i + 1)
    }

    val handler = v.service.createProblemPrinter(errors)
    val in = new StringReader(content.spaces2)
    val reader = v.service.createReader(in, v.schema, handler)

    // Reading the value drives validation, problems reach the errors consumer as a side effect,
    // and the returned value is discarded.
    reader.readValue()

    if (out.isEmpty) Seq.empty
    else out.toSeq
  }

  def buildValidation(): Task[Validation] =

    (for { bytes <- loadSchema() }
    yield {
      val service = JsonValidationService.newInstance()
      val schema = service.readSchema(new ByteArrayInputStream(bytes))
      Validation(service, schema)

    }).onErrorHandleWith(ex => Task.raiseError(new RuntimeException(s"Json Schema loading error: $ex")))

  def loadSchema(): Task[Array[Byte]] = Task {
    Using.resource(getClass.getResourceAsStream("/schemas/oas3-schema.json"))(_.readAllBytes())
  }

  def test(apiTest: APITestCall): Task[GravityResponse] = {

    buildTest(apiTest) match {

      case Some(req: ClassicHttpRequest) =>
        val handler: HttpClientResponseHandler[GravityResponse] = (response: ClassicHttpResponse) => {
            val code = Gravity.Status(response.getCode)
            val headers = Gravity.Headers(response.getHeaders.map(h => Gravity.Header(h.getName, h.getValue)).toList)
            // A response with no entity gets an empty body rather than failing.
            val body = DataBytes(Option(response.getEntity).map(_.getContent.readAllBytes()).getOrElse(Array.emptyByteArray))
            GravityResponse(code, headers, body)
          }
        Task {
          val client = HttpClients.createDefault()
          // A fresh client is used per call and closed afterwards, so the handler must read the
          // whole body before execute returns.
          try client.execute(req, handler) finally client.close()
        }

      case None => BadRequestResponseT
    }
  }

  def buildTest(apiTest: APITestCall): Option[BasicClassicHttpRequest] = {

    // Matching is case-sensitive, so "get" gives None.
    val newReq = apiTest.method match {
      case "OPTIONS" => Some(Method.OPTIONS)
      case "GET" => Some(Method.GET)
      case "PUT" => Some(Method.PUT)
      case "HEAD" => Some(Method.HEAD)
      case "POST" => Some(Method.POST)
      case "PATCH" => Some(Method.PATCH)
      case "TRACE" => Some(Method.TRACE)
      case "DELETE" => Some(Method.DELETE)
      case _ => None
    }

    // The zip is Some only when both the method and the URI parse.
    newReq.zip(Try(new URI(apiTest.url)).toOption) match {

      case Some((method: Method, uri: URI)) =>
        val req = new BasicClassicHttpRequest(method, uri)
        // Every request, including GET and HEAD, carries the data string as a JSON body.
        req.setEntity(new StringEntity(apiTest.data, ContentType.APPLICATION_JSON))
        req.setHeaders(buildHeaders(apiTest.headers, apiTest.cookies):_*)
        Option(req)

      case _ => None
    }
  }

  def buildHeaders(headerParams: Map[String,String], cookieParams: Map[String,String]): List[Header] =
    headerParams.toList.map(
      p => new BasicHeader(p._1, p._2)
    ).++(
      Option.when(cookieParams.nonEmpty)(new BasicHeader("Cookie", cookieParams.map(p => p._1 + "=" + p._2).mkString("; ")))
    )

  def toYaml(json: Json): Task[GravityResponse] = {
    // Encoding errors become a bad-request response rather than a failed Task.
    Try[YamlSyntax](json.asYaml) match {
      case Success(yaml) => Task.now(GravityResponse.text(yaml.spaces2))
      case Failure(exception) => BadRequestResponseT(exception.getMessage)
    }
  }

  def toJson(yamlString: String): Task[GravityResponse] =
    parse(yamlString) match {
      case Right(json: Json) => Task.now(GravityResponse.json(json))
      case Left(err: ParsingFailure) => BadRequestResponseT(err.getMessage)
    }
}
