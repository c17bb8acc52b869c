/*
 * Builds HTTP-style responses: an immutable case class holding status, headers and body, plus
 * companion factories that pair a body with the matching Content-Type header. Bodies come from
 * plain strings, circe Json or a stream of server-sent events. Callers can then add further
 * headers with withHeader or withHeaders, which return modified copies. Nested objects build
 * Content-Disposition and Content-Security-Policy headers.
 */
package com.alvator.gravity

import cats.syntax.option._

import io.circe.Json

import monix.reactive._

import com.alvator.arch._

import Gravity._

final case class GravityResponse(status: Status = Status.OK,
                                 headers: Headers = Headers.empty,
                                 body: DataBytes = DataBytes.empty) {
  /**
   * copy leaves this instance untouched, so the caller must use the returned response.
   */
  def withHeader(h: Header): GravityResponse = copy(headers = headers + h)
  def withHeaders(hs: Seq[Header]): GravityResponse = copy(headers = headers ++ hs)
}

object GravityResponse {

  val Text: Header = ContentType("text/plain", "utf-8".some).asHeader
  val Javascript: Header = ContentType("text/javascript", "utf-8".some).asHeader
  val Json: Header = ContentType("application/json", "utf-8".some).asHeader
  val Html: Header = ContentType("text/html", "utf-8".some).asHeader
  val EventStream: Header = ContentType("text/event-stream").asHeader
  val NoCache: Header = Header("Cache-Control", "no-cache")
  val KeepAlive: Header = Header("Connection", "keep-alive")

  object ContentDisposition {

    def attachment(filename: String): Header = attachment(filename.some)
    def inline(filename: String): Header = `inline`(filename.some)
    def attachment(optFilename: Option[String]): Header =
      Header("Content-Disposition", "attachment" + withFilename(optFilename))
    def inline(optFilename: Option[String]): Header =
      Header("Content-Disposition", "inline" + withFilename(optFilename))
    /**
     * Some("a.txt") gives `; filename="a.txt"` and None gives "", so attachment(None) yields just
     * "attachment".
     */
    private def withFilename(opts: Option[String]): String =
      opts.map("; filename=\"" + _ + "\"").getOrElse("")

  }
  object ContentSecurityPolicy {

    /**
     * Per the CSP standard, default-src 'self' limits resources to the page's own origin.
     */
    val strict: Header = apply("default-src 'self'")
    def apply(value: String): Header = Header("Content-Security-Policy", value)

  }

  def text(s: String): GravityResponse =
    GravityResponse(headers = Headers(Text), body = DataBytes(s))

  def text(status: Status, s: String): GravityResponse =
    GravityResponse(status, Headers(Text), DataBytes(s))

  def html(s: String): GravityResponse =
    GravityResponse(headers = Headers(Html), body = DataBytes(s))

  def javascript(s: String): GravityResponse =
    GravityResponse(headers = Headers(Javascript), body = DataBytes(s))

  def json(s: String): GravityResponse =
    GravityResponse(headers = Headers(Json), body = DataBytes(s))

  def json(j: Json): GravityResponse =
    // spaces2 pretty-prints with two-space indentation, while compactJson uses noSpaces for the
    // smallest body.
    GravityResponse(headers = Headers(Json), body = DataBytes(j.spaces2))

  def compactJson(j: Json): GravityResponse =
    GravityResponse(headers = Headers(Json), body = DataBytes(j.noSpaces))

  /**
   * Each event is serialised through toByteArray, making the body a stream; no-cache and
   * keep-alive go with it.
   */
  def sse(events: Observable[SSEEvent]): GravityResponse =
    GravityResponse(
      Status.OK,
      Headers.apply(EventStream, NoCache, KeepAlive),
      DataBytes(events.map(_.toByteArray))
    )

}
