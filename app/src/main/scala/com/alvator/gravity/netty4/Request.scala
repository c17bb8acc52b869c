/*
 * Converts a Netty HttpRequest into a GravityRequest, or into a LogMessage error when the method
 * is not GET, POST or DELETE. The method check runs first, so a rejected request never gets an id
 * and its URI is never parsed. One QueryStringDecoder parses the URI once and feeds the path, the
 * parameters and the raw query string. The body is always left empty here.
 */
package com.alvator.gravity.netty4

import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{Gravity, GravityRequest}
import io.netty.handler.codec.http._

import java.util
import java.util.Map.Entry
import java.util.UUID
import scala.jdk.CollectionConverters._

object Request extends LoggingHelper2 {

  def apply(request: HttpRequest): Either[LogMessage, GravityRequest] = {
    getMethod(request.method()).map { method =>
      val id = RequestId(UUID.randomUUID().toString)
      val host = Host(request.headers().get(HttpHeaderNames.HOST, "unknown"))
      val queryStringDecoder = new QueryStringDecoder(request.uri())
      val path = extractPath(queryStringDecoder)
      // Starts as the same decoded path, so originalPath and path hold equal values when the
      // request is built.
      val originalPath = path

      val headers = getHeaders(request)
      val parameters = getParameters(queryStringDecoder)
      val body = RequestBody.empty
      val queryString = queryStringDecoder.rawQuery()
      GravityRequest(
        id, host, path, originalPath, method, headers, parameters, body, queryString
      )
    }
  }

  def extractPath(decoder: QueryStringDecoder): Path = {
    // The leading slash is stripped before splitting, so "/a/b%20c" gives the segments "a" and "b
    // c" with no empty first segment.
    val parts = decoder.rawPath().stripPrefix("/").split("/").map(decodeComponent).toVector
    Gravity.Path.fromRaw(parts)
  }

  /**
   * Each "+" is turned into "%2B" before decoding, so "a+b" decodes to "a+b" rather than "a b".
   */
  def decodeComponent(s: String): String = QueryStringDecoder.decodeComponent(s.replace("+", "%2B"))

  def getMethod(method: HttpMethod): Either[LogMessage, Method] = {
    if (method == HttpMethod.GET) Right(GET)
    else if (method == HttpMethod.POST) Right(POST)
    else if (method == HttpMethod.DELETE) Right(DELETE)
    else Left(LogMessage.Error(s"Unsupported method: ${method.name()}"))
  }

  def getHeaders(request: HttpRequest): Headers = {
    Headers(request.headers().asScala.filter(allowedHeader).map { h =>
      Header(h.getKey, h.getValue)
    }.toList)
  }

  /**
   * Header names are compared ignoring case, so both headers are dropped however the client
   * capitalises them.
   */
  def allowedHeader(h: Entry[String, String]): Boolean = {
    !h.getKey.equalsIgnoreCase(ElxPeerCertificateSubjectDN) && !h.getKey.equalsIgnoreCase(ElxPeerIP)
  }

  def getParameters(queryStringDecoder: QueryStringDecoder): Parameters = {
    val params: util.Map[String, util.List[String]] = queryStringDecoder.parameters()
    // Each value of a repeated key becomes its own Parameter: "?a=1&a=2" gives Parameter(a,1) and
    // Parameter(a,2).
    Parameters(params.asScala.flatMap { h =>
      h._2.asScala.map { value =>
        Parameter(h._1, value)
      }
    }.toList)
  }
}
