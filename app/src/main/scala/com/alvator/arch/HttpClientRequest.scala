/*
 * Wraps the Apache HttpClient fluent API for GET, form POST and JSON POST calls, each returning an
 * HttpClientResponse of status code, body bytes and headers. Every call first parses the URI
 * string with buildURI, and a parse failure is logged and rethrown as a RuntimeException. A valid
 * builder then gets the request data and headers, execute sends the request, and buildResponse
 * reads the whole body into memory. The T variants wrap the same blocking calls in a Monix Task
 * that runs on the IO scheduler.
 */
package com.alvator.arch

import LogMessage._

import java.io.ByteArrayOutputStream
import java.net.{URI, URISyntaxException}

import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import org.apache.hc.client5.http.fluent.{Request, Response}
import org.apache.hc.core5.http.{ContentType, HttpEntityContainer, HttpResponse}
import org.apache.hc.core5.http.message.BasicNameValuePair
import org.apache.hc.core5.net.URIBuilder

import scala.jdk.CollectionConverters._
import scala.util.{ Failure, Success, Try }

object HttpClientRequest extends LoggingHelper2 {
  val UTF_8 = java.nio.charset.StandardCharsets.UTF_8
  val EmptyBytes = Array[Byte]()
  val EmptyJson = Json.obj()

  def main(args: Array[String]): Unit = {
    DefaultLogging.init()

    val ret = post("https://host.example:1740/etl/endpoint/Endpoint/Http%20headers", Map("hello" -> "world"))
    println(ret)
  }

  def get(uriString: String, data: Map[String, String] = Map.empty, headers: Map[String, String] = Map.empty): HttpClientResponse =
    buildURI(uriString) match {
      case Right(uriBuilder) =>
        data.foreach { kv => uriBuilder.addParameter(kv._1, kv._2) }
        val uri = uriBuilder.build
        val request = Request.get(uri)
        headers.foreach { kv => request.addHeader(kv._1, kv._2) }
        buildResponse(execute(uri, request))
      case Left(msg) =>
        log(msg)
        throw new RuntimeException(s"HttpClientRequest get failed: ${msg.msg}")
    }

  /**
   * Nothing is sent until the Task runs, and executeOn moves the blocking call off the caller's
   * scheduler onto the IO pool.
   */
  def getT(uriString: String, data: Map[String, String] = Map.empty, headers: Map[String, String] = Map.empty): Task[HttpClientResponse] = {
    val task = Task { get(uriString, data, headers) }
    task.executeOn(Scheduler.io())
  }

  def post(uriString: String, data: Map[String, String] = Map.empty, headers: Map[String, String] = Map.empty): HttpClientResponse =
    buildURI(uriString) match {
      case Right(uriBuilder) =>
        val uri = uriBuilder.build
        // Unlike get, data goes into a URL-form-encoded body rather than the query string.
        val nameValuePairs = data.map { kv => new BasicNameValuePair(kv._1, kv._2) }
        val request = Request.post(uri).bodyForm(nameValuePairs.asJava)
        headers.foreach { kv => request.addHeader(kv._1, kv._2) }
        buildResponse(execute(uri, request))
      case Left(msg) =>
        log(msg)
        throw new RuntimeException(s"HttpClientRequest post failed: ${msg.msg}")
    }

  def postJson(uriString: String, json: Json = EmptyJson, headers: Map[String, String] = Map.empty): HttpClientResponse =
    buildURI(uriString) match {
      case Right(uriBuilder) =>
        val uri = uriBuilder.build
        // The JSON is serialised with two-space indentation and sent as application/json.
        val request = Request.post(uri).bodyString(json.spaces2, ContentType.APPLICATION_JSON)
        headers.foreach { kv => request.addHeader(kv._1, kv._2) }
        buildResponse(execute(uri, request))
      case Left(msg) =>
        log(msg)
        throw new RuntimeException(s"HttpClientRequest postJson failed: ${msg.msg}")
    }

  def postT(uriString: String, data: Map[String, String] = Map.empty, headers: Map[String, String] = Map.empty): Task[HttpClientResponse] = {
    val task = Task { post(uriString, data, headers) }
    task.executeOn(Scheduler.io())
  }

  def postJsonT(uriString: String, json: Json = EmptyJson, headers: Map[String, String] = Map.empty): Task[HttpClientResponse] = {
    val task = Task { postJson(uriString, json, headers) }
    task.executeOn(Scheduler.io())
  }

  def buildResponse(response: Response): HttpClientResponse = {
    val ret = response.returnResponse
    val code = ret.getCode
    // A response without an entity yields an empty byte array instead of failing.
    val content = getEntity(ret).getOrElse(EmptyBytes)
    // Header names map to values through toMap, so a repeated header name keeps only its last
    // value.
    HttpClientResponse(code, content, ret.getHeaders.map { h => h.getName -> h.getValue }.toMap)
  }

  def getEntity(response: HttpResponse): Option[Array[Byte]] =
    response match {
      case httpEntityContainer: HttpEntityContainer =>
        Option(httpEntityContainer.getEntity).map { e =>
          val baos = new ByteArrayOutputStream()
          e.getContent.transferTo(baos)
          baos.toByteArray
        }
      case _ => scala.None
    }

  def buildURI(uriString: String): Either[LogMessage, URIBuilder] =
    Try (new URIBuilder(uriString)) match {
      case Success(uriBuilder) =>
        Right(uriBuilder)

      case Failure(e) => e match {
        // A syntax error becomes an Error with only the message, while any other exception becomes
        // an ErrorEx that also carries the throwable.
        case e: URISyntaxException => Left(Error(s"$uriString $e"))
        case _ => Left(ErrorEx(s"$uriString $e", e))
      }
    }

  def execute(uri: URI, request: Request): Response = {
    request.execute
  }
}
