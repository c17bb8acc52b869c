/*
 * Sends the HTTP request for one REST step of an ETL pipeline and turns the response into an
 * updated record. StandardProgress fills record values into the URL and header values, decrypts
 * each header value and, for PUT, POST and PATCH, attaches a body taken from a field of the
 * record. Clients come from an HttpClientBuilder. StandardInfo swaps in a client whose key
 * material comes from a named secret certificate, and withClient closes the client once its use
 * has finished. handleResponse writes success, statusCode and either the body with a mimeType or
 * the error body into the record. It can also add the response headers.
 */
package ambience.etl.rest

import ambience.api.Secrets
import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.Util.substituteDocumentValues
import ambience.etl._
import ambience.etl.serverui.PanelItem
import ambience.module.UserDB.User
import ambience.panel.Panel.{Item, SelectChoice}
import com.alvator.arch.LoggingHelper2
import scala.concurrent.duration._
import com.alvator.arch._
import com.typesafe.config.Config
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods._
import org.apache.http.config.SocketConfig
import org.apache.http.entity.{ByteArrayEntity, ContentType}
import org.apache.http.impl.client.{CloseableHttpClient, HttpClients}
import org.apache.http.ssl.SSLContexts
import org.mongodb.scala.bson._

import java.net.URI
import scala.util.Try

object RESTCategory extends ETLNodeCategory with LoggingHelper2 {

  /**
   * Settings for one step, with every default empty. Any includeResponseHeaders value other than
   * IncludeHeaders.Map or IncludeHeaders.Array leaves the response headers out of the record.
   */
  final case class StandardInfo(
      url: String = "",
      headers: List[ParameterInfo] = Nil,
      bodyField: String = "",
      clientCertName: String = "",
      includeResponseHeaders: String = IncludeHeaders.None)
      extends HttpClientBuilder {

    /**
     * An empty cert name falls back to the trait's plain client. Any other name needs a matching
     * certificate secret, or building the client fails.
     */
    override def buildClient(user: User): Task[CloseableHttpClient] =
      if (clientCertName.isEmpty) super.buildClient(user)
      else RESTCategory.buildClient(user, clientCertName)
  }

  /**
   * The keystore is read as PKCS12 with an empty key password. A Left is logged and then becomes a
   * failed Task, so no client is built for that user. The client keeps the same request and socket
   * timeouts as the default builder.
   */
  def buildClient(user: User, clientCertName: String): Task[CloseableHttpClient] =
    ClientCert.buildKeyStoreFromSecret(user, clientCertName).flatMap {
      case Right(keystore) =>
        val sslCxt = SSLContexts
          .custom()
          .setKeyStoreType("PKCS12")
          .loadKeyMaterial(keystore, Array.empty)
          .build()

        Task(
          HttpClients
            .custom()
            .setDefaultRequestConfig(CustomRequestConfig)
            .setDefaultSocketConfig(CustomSocketConfig)
            .setSSLContext(sslCxt)
            .evictExpiredConnections()
            .build())
      case Left(err) =>
        log(err)
        Task.raiseError(new RuntimeException("Cannot create client certificate"))
    }

  val StandardInfoJson: Json = StandardInfo().asJson

  /**
   * Everything needed to send one request for one record. url is lazy, so substitution runs once
   * and the result is shared by uri, the log lines and the mime-type lookup. uri is first forced
   * inside the Task in buildRequest, so a malformed URL fails that Task instead of throwing at
   * construction.
   */
  final case class StandardProgress(cxt: Context, method: String, info: StandardInfo, doc: ETLRecord) {
    lazy val url: String = substitute(doc, info.url)
    lazy val uri         = new URI(url)

    /**
     * Headers and then the body mutate the same builder, and build() runs only after both. An
     * unknown method throws inside the first Task and fails the whole request.
     */
    def buildRequest: Task[HttpUriRequest] =
      for {
        builder <- Task(createRequestBuilder(method).setUri(uri))
        _       <- addHeaders(builder)
        _       <- addBody(builder)
      } yield builder.build()

    /**
     * Values are substituted from the record before decryption. The debug message records the
     * substituted value, not the decrypted one. addHeader runs when this method is called, and
     * only the logging is deferred to the returned Task.
     */
    def addHeaders(builder: RequestBuilder): Task[Unit] = {
      val msgs = info.headers map { h =>
        val value = substitute(doc, h.value)
        builder.addHeader(h.name, Crypt.encPrefixDecrypt(value))
        LogMessage.Debug(s"Header ${h.name}=$value")
      }

      cxt.logT(LogMessage.LogMessageList(msgs))
    }

    /**
     * GET and DELETE never get a body, even with bodyField set. A blank or whitespace-only
     * bodyField sends no body for any method.
     */
    def addBody(builder: RequestBuilder): Task[Unit] =
      if (hasBody(method) & info.bodyField.trim.nonEmpty)
        getBody(cxt, doc, info.bodyField, builder)
      else Task.unit
  }

  /**
   * Matching is case-sensitive, so "get" or "Post" throws, just as in createRequestBuilder.
   */
  def hasBody(method: String): Boolean =
    method match {
      case "GET"    => false
      case "PUT"    => true
      case "POST"   => true
      case "PATCH"  => true
      case "DELETE" => false
      case _        => throw new RuntimeException("Unknown method: " + method)
    }

  def createRequestBuilder(method: String): RequestBuilder =
    method match {
      case "GET"    => RequestBuilder.get()
      case "PUT"    => RequestBuilder.put()
      case "POST"   => RequestBuilder.post()
      case "PATCH"  => RequestBuilder.patch()
      case "DELETE" => RequestBuilder.delete()
      case _        => throw new RuntimeException("Unknown method: " + method)
    }

  trait HttpClientBuilder {
    def buildClient(user: User): Task[CloseableHttpClient] =
      Task(HttpClients.custom().setDefaultRequestConfig(CustomRequestConfig).setDefaultSocketConfig(CustomSocketConfig).build())
  }

  object IncludeHeaders {
    val None  = "None"
    val Map   = "Map"
    val Array = "Array"

    val Choices: List[SelectChoice] =
      List("Body" -> None, "Body with header map" -> Map, "Body with header array" -> Array).map(ss =>
        SelectChoice(ss._1, Json.fromString(ss._2)))

    def Select(includeResponseHeaders: String): Item =
      PanelItem.select("includeResponseHeaders", "Read Response", Json.fromString(includeResponseHeaders), Choices)
  }

  //Category definition
  lazy val availableChoices = List(Delete, Get, Patch, Post, Put)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.rest", availableChoices.map(_.stepType))

  def register(): Unit =
    availableChoices.foreach(StepBuilderRegistry.register)

  //Utility functions
  lazy val SecretsAPI: Secrets = Elixir.get[Secrets]
  lazy val config: Config      = Elixir.get[Config]

  /**
   * Both timeouts are read in milliseconds. The connection value is used for both waiting on the
   * pool and connecting, and the socket value is the read timeout.
   */
  lazy val ConnectionTimeoutMs =
    config.getDuration("ambience.etl.http-client.connection-timeout", MILLISECONDS)

  lazy val SocketTimeoutMs = config.getDuration("ambience.etl.http-client.socket-timeout", MILLISECONDS)

  lazy val CustomRequestConfig: RequestConfig =
    RequestConfig
      .custom()
      .setConnectionRequestTimeout(ConnectionTimeoutMs.toInt)
      .setConnectTimeout(ConnectionTimeoutMs.toInt)
      .build()

  lazy val CustomSocketConfig: SocketConfig =
    SocketConfig
      .custom()
      .setSoTimeout(SocketTimeoutMs.toInt)
      .build()

  /**
   * For duplicate names, toMap keeps the last value. For example, headers (A,1),(A,2) give {A:
   * "2"} under Map, but both entries under Array.
   */
  def withResponseHeaders(includeHeadersInResponse: String, headers: Array[(String, String)])(doc: ETLRecord): ETLRecord =
    if (includeHeadersInResponse == IncludeHeaders.Map)
      doc.updated("headers" -> BsonDocument(headers.toMap.map { h =>
        h._1 -> BsonString(h._2)
      }))
    else if (includeHeadersInResponse == IncludeHeaders.Array)
      doc.updated("headers" -> BsonArray.fromIterable(headers.map { h =>
        BsonDocument("name" -> h._1, "value" -> h._2)
      }))
    else doc

  def buildClient(cxt: Context, cb: HttpClientBuilder): Task[CloseableHttpClient] =
    cb.buildClient(cxt.user)

  /** A client built for one record, closed once `use` has ended, however it ends. */
  def withClient[A](cxt: Context, cb: HttpClientBuilder)(use: CloseableHttpClient => Task[A]): Task[A] =
    buildClient(cxt, cb).bracket(use)(client => Task(client.close()))

  /**
   * Only names that have both a ".Certificate" and a ".PrivateKey" secret are offered. For
   * example, a.Certificate, a.PrivateKey and b.Certificate give the choices "" then "a". The
   * leading empty choice means no client certificate.
   */
  def getSecretChoices(user: User): Task[List[SelectChoice]] =
    SecretsAPI.getSecretsNames(user).map { names =>
      val a       = names.filter(_.endsWith(".Certificate")).map(_.stripSuffix(".Certificate"))
      val b       = names.filter(_.endsWith(".PrivateKey")).map(_.stripSuffix(".PrivateKey"))
      val choices = "" :: a.intersect(b).sorted
      choices.map(name => SelectChoice(name, Json.fromString(name)))
    }

  /**
   * The content type comes from the record's "mimeType" field and defaults to
   * application/octet-stream. The per-type fallback applies only when that field cannot be parsed.
   * So a string body with no mimeType field is sent as application/octet-stream, not text/plain.
   * Any other BSON type, or a missing field, is only logged at debug level, and the request goes
   * out without a body.
   */
  def getBody(cxt: Context, doc: ETLRecord, bodyField: String, builder: RequestBuilder): Task[Unit] =
    BsonETL.get(doc, bodyField) match {
      case Some(value) =>
        value match {
          case b: BsonString =>
            val mimeType    = doc.get[BsonString]("mimeType").map(_.getValue).getOrElse("application/octet-stream")
            val contentType = Try(ContentType.parse(mimeType)).toOption.getOrElse(ContentType.TEXT_PLAIN)
            builder.setEntity(new ByteArrayEntity(b.getValue.getBytes("UTF-8"), contentType))
            Task.unit

          case b: BsonBinary =>
            val mimeType    = doc.get[BsonString]("mimeType").map(_.getValue).getOrElse("application/octet-stream")
            val contentType = Try(ContentType.parse(mimeType)).toOption.getOrElse(ContentType.APPLICATION_OCTET_STREAM)
            builder.setEntity(new ByteArrayEntity(b.getData, contentType))
            Task.unit

          case b: BsonDocument =>
            val mimeType    = doc.get[BsonString]("mimeType").map(_.getValue).getOrElse("application/octet-stream")
            val contentType = Try(ContentType.parse(mimeType)).toOption.getOrElse(ContentType.APPLICATION_JSON)
            builder.setEntity(new ByteArrayEntity(b.toJson().getBytes("UTF-8"), contentType))
            Task.unit

          case x =>
            cxt.logT(LogMessage.Debug("Unexpected bodyField value: " + x))
        }

      case None =>
        cxt.logT(LogMessage.Debug("Body field " + bodyField + " is missing"))
    }

  /** The response's body; a response without an entity, such as a 204, gives an empty array. */
  def bodyBytes(response: CloseableHttpResponse): Array[Byte] =
    Option(response.getEntity).map(_.getContent.contents).getOrElse(Array.empty[Byte])

  /**
   * Any status below 300 counts as success. A 204 gives success true with an empty bytes array. A
   * 404 gives success false with its body under "error" and no mimeType field. Header fields are
   * added after the status fields.
   */
  def handleResponse(progress: StandardProgress, response: CloseableHttpResponse): Task[ETLRecord] = {
    val headers = response.getAllHeaders.map(h => h.getName -> h.getValue)
    val bytes   = bodyBytes(response)
    val code    = response.getStatusLine.getStatusCode
    val withHeader: ETLRecord => ETLRecord =
      withResponseHeaders(progress.info.includeResponseHeaders, headers)
    if (code < 300) {
      val mimeType = getResponseMimeType(progress.uri, headers)
      val doc = withHeader(progress.doc.updated("success" -> BsonBoolean(true),
        "statusCode" -> BsonInt32(code), "bytes" -> BsonBinary(bytes), "mimeType" -> BsonString(mimeType)))

      progress.cxt.logT(LogMessage.Info(s"${progress.method} ${progress.url} returned ${bytes.length} bytes")).as(doc)
    }
    else {
      val doc = withHeader(progress.doc.updated("success" -> BsonBoolean(false),
        "statusCode" -> BsonInt32(code), "error" -> BsonBinary(bytes)))

      progress.cxt
        .logT(LogMessage.Info(s"${progress.method} ${progress.url} failed with code $code ${response.getStatusLine.getReasonPhrase}"))
        .as(doc)
    }
  }

  /**
   * The Content-Type header name is matched case-insensitively. When no such header exists, the
   * type is worked out from the URI's path.
   */
  def getResponseMimeType(uri: URI, headers: Array[(String, String)]): String =
    headers
      .find(_._1.toLowerCase == "content-type")
      .map(_._2)
      .getOrElse(MimeInfo.mimeType(Path(uri.getPath)).value)

  def substitute(doc: ETLRecord, s: String): String =
    substituteDocumentValues(s, doc)
}
