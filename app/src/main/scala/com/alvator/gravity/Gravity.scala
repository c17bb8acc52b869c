/*
 * Core types of a small HTTP layer built on Monix. A Handler turns a request into a Task of a
 * response, and implicit conversions let a plain function, a ready response or a ready task be
 * used wherever a Handler is expected. Prebuilt statuses, responses, tasks and handlers cover
 * common replies, with text, ETag and redirect variants. Routes come from a Method, a path string
 * and a handler through the DSL operators into GravityRoute, whose paths split into segments where
 * "*" matches any segment. Headers, parameters, form bodies and server-sent events are immutable
 * values.
 */
package com.alvator.gravity

import java.nio.charset._

import com.alvator.arch.{DataBytes, NoDataBytes, SyncDataBytes}
import monix.eval.Task

import scala.language.implicitConversions

object Gravity {
  type Handler = GravityRequest => Task[GravityResponse]
  type Request = GravityRequest

  /**
   * Task(...) defers fn until the task runs, so fn runs again on every run and anything it throws
   * becomes a failed Task rather than escaping the handler call.
   */
  implicit def promoteT1(fn: GravityRequest => GravityResponse): Handler = request => Task(fn(request))

  /**
   * This and promoteT3 both accept a GravityResponse; the expected type decides which applies: a
   * Task where a Task is wanted, a Handler where a Handler is wanted.
   */
  implicit def promoteT2(response: GravityResponse): Task[GravityResponse] = Task(response)

  /**
   * The request is ignored, so every request gets the same response value.
   */
  implicit def promoteT3(response: GravityResponse): Handler = _ => Task(response)

  /**
   * Every request receives this same Task instance, whatever the request holds.
   */
  implicit def promoteT4(responseT: Task[GravityResponse]): Handler = _ => responseT

  /**
   * Any Int is accepted, so codes outside the named set can still be built.
   */
  final case class Status(code: Int) extends AnyVal

  object Status {
    val OK                    : Status = Status(200)
    val Found                 : Status = Status(302)
    val SeeOther              : Status = Status(303)
    val NotModified           : Status = Status(304)
    val TemporaryRedirect     : Status = Status(307)
    val PermanentRedirect     : Status = Status(308)
    val BadRequest            : Status = Status(400)
    val Unauthorized          : Status = Status(401)
    val Forbidden             : Status = Status(403)
    val NotFound              : Status = Status(404)
    val MethodNotAllowed      : Status = Status(405)
    val UnsupportedMediaType  : Status = Status(415)
    val InternalServerError   : Status = Status(500)
  }

  val OkResponse        : GravityResponse = GravityResponse(Status.OK)
  // The paren forms give the same values; DummyImplicit keeps their signatures apart from the vals'.
  def OkResponse()(implicit d: DummyImplicit): GravityResponse = OkResponse
  val BadRequestResponse: GravityResponse = GravityResponse(Status.BadRequest)
  def BadRequestResponse()(implicit d: DummyImplicit): GravityResponse = BadRequestResponse
  def BadRequestResponse(text: String): GravityResponse = GravityResponse.text(Status.BadRequest, text)
  val NotFoundResponse  : GravityResponse = GravityResponse(Status.NotFound)
  def NotFoundResponse()(implicit d: DummyImplicit): GravityResponse = NotFoundResponse
  def NotFoundResponse(text: String): GravityResponse = GravityResponse.text(Status.NotFound, text)
  val MethodNotAllowedResponse: GravityResponse = GravityResponse(Status.MethodNotAllowed)
  val ForbiddenResponse : GravityResponse = GravityResponse(Status.Forbidden)
  def ForbiddenResponse(text: String): GravityResponse = GravityResponse.text(Status.Forbidden, text)
  val UnauthorizedResponse: GravityResponse = GravityResponse(Status.Unauthorized)
  def UnauthorizedResponse(text: String): GravityResponse = GravityResponse.text(Status.Unauthorized, text)
  val UnsupportedMediaType: GravityResponse = GravityResponse(Status.UnsupportedMediaType)
  def UnsupportedMediaType(text: String): GravityResponse = GravityResponse.text(Status.UnsupportedMediaType, text)
  /**
   * The tag goes through Header.ETag, so the header value carries quotes added by ETag.addQuotes.
   */
  def NotModified(eTag: String): GravityResponse = GravityResponse(Status.NotModified).withHeader(Header.ETag(eTag))

  def TempRedirectResponse(target: String): GravityResponse = GravityResponse(
    Status.TemporaryRedirect, Headers(Header.Location(target)))
  def PermanentRedirectResponse(target: String): GravityResponse = GravityResponse(
    Status.PermanentRedirect, Headers(Header.Location(target)))

  /**
   * Task.now wraps a value already computed, so these tasks can be shared by every handler and
   * request.
   */
  val OkResponseT        : Task[GravityResponse] = Task.now(OkResponse)
  def OkResponseT()(implicit d: DummyImplicit): Task[GravityResponse] = OkResponseT
  val BadRequestResponseT: Task[GravityResponse] = Task.now(BadRequestResponse)
  def BadRequestResponseT()(implicit d: DummyImplicit): Task[GravityResponse] = BadRequestResponseT
  def BadRequestResponseT(text: String): Task[GravityResponse] = Task.now(BadRequestResponse(text))
  val NotFoundResponseT  : Task[GravityResponse] = Task.now(NotFoundResponse)
  def NotFoundResponseT()(implicit d: DummyImplicit): Task[GravityResponse] = NotFoundResponseT
  def NotFoundResponseT(text: String): Task[GravityResponse] = Task.now(NotFoundResponse(text))
  val MethodNotAllowedResponseT: Task[GravityResponse] = Task.now(MethodNotAllowedResponse)
  val ForbiddenResponseT : Task[GravityResponse] = Task.now(ForbiddenResponse)
  def ForbiddenResponseT()(implicit d: DummyImplicit): Task[GravityResponse] = ForbiddenResponseT
  def ForbiddenResponseT(text: String): Task[GravityResponse] = Task.now(ForbiddenResponse(text))
  val UnauthorizedResponseT: Task[GravityResponse] = Task.now(UnauthorizedResponse)
  def UnauthorizedResponseT(text: String): Task[GravityResponse] = Task.now(UnauthorizedResponse(text))
  val UnsupportedMediaTypeT: Task[GravityResponse] = Task.now(UnsupportedMediaType)
  def UnsupportedMediaTypeT(text: String): Task[GravityResponse] = Task.now(UnsupportedMediaType(text))

  /**
   * Each of these handlers ignores its request and returns the matching prebuilt task.
   */
  val OkHandler        : Handler = _ => OkResponseT
  val BadRequestHandler: Handler = _ => BadRequestResponseT
  val NotFoundHandler  : Handler = _ => NotFoundResponseT
  val MethodNotAllowedHandler: Handler = _ => MethodNotAllowedResponseT
  val ForbiddenHandler : Handler = _ => ForbiddenResponseT
  val UnauthorizedHandler: Handler = _ => UnauthorizedResponseT

  val UTF_8: Charset = Charset.forName("UTF-8")

  final case class RequestId(value: String) extends AnyVal

  sealed trait Method {
    def name: String
    def /(s: String): MethodPath = MethodPath(this, s)

    override def toString: String = name
  }

  /**
   * Private, so besides GET, POST and DELETE only code inside Gravity can create a Method.
   */
  final private case class MethodValue(name: String) extends Method

  val GET   : Method = MethodValue("GET")
  val POST  : Method = MethodValue("POST")
  val DELETE: Method = MethodValue("DELETE")

  // Route DSL: GET / "x" --> h is GravityRoute.path(GET, "x", h), -*> is its pathOnly, "x" |--> h is GravityRoute.pathPrefix("x", h).
  final case class MethodPath(method: Method, s: String) {
    def -->(handler: Handler): GravityRoute = GravityRoute.path(method, s, handler)
    def -*>(handler: Handler): GravityRoute = GravityRoute.pathOnly(method, s, handler)
  }
  /**
   * Implicit on any String, so "prefix" |--> handler works without an explicit wrapper.
   */
  implicit class PathPrefixRoute(s: String) { def |-->(handler: Handler): GravityRoute = GravityRoute.pathPrefix(s, handler) }

  final case class Host(value: String) extends AnyVal

  object Segment {
    def apply(name: String): Segment =
      // A '/' would hide a path boundary inside one segment, so it is rejected here; fromRaw skips
      // this check.
      if (name.contains('/')) throw new IllegalArgumentException(
        s"Segment $name cannot contain '/'") else new Segment(name)

    def fromRaw(name: String): Segment = new Segment(name)
  }

  final case class Segment private(value: String) {
    // a wildcard segment on either side matches any segment
    override def equals(obj: scala.Any): Boolean = obj.isInstanceOf[Segment] && {
      val o = obj.asInstanceOf[Segment]
      // Equality is not transitive: "a" equals "*" and "*" equals "b", yet "a" does not equal "b".
      value == WildcardSegment.value || o.value == WildcardSegment.value || value.equals(o.value)
    }
  }

  object Path {
    /**
     * Empty parts are dropped, so "/a//b/" splits to "", "a", "", "b" and keeps only a and b;
     * leading, trailing and doubled slashes vanish, and Segment.apply cannot throw because split
     * already removed every '/'.
     */
    def apply(value: String): Path = new Path(value.split('/').toVector.filter(_.nonEmpty).map(Segment.apply))
    def fromRaw(parts: Vector[String]): Path = new Path(parts.filter(_.nonEmpty).map(Segment.fromRaw))
    val empty: Path = new Path(Vector.empty)
  }

  final case class Path private(segments: Vector[Segment]) {
    /**
     * Vector.startsWith compares with Segment.equals, so a "*" in either path matches any segment
     * at that position.
     */
    def startsWith(prefix: Path): Boolean = segments.startsWith(prefix.segments)
    def headOption: Option[Segment] = segments.headOption
    /**
     * Drops the first count segments; a count at or beyond the length gives an empty path.
     */
    def descend(count: Int = 1): Path = new Path(segments.drop(count))
    override def toString: String = segments.map(_.value).mkString("/")
    lazy val nonWildcardLength: Int = segments.takeWhile(_.value != WildcardSegment.value).length
  }

  val WildcardSegment: Segment = Segment.fromRaw("*")

  object Header {
    def ContentType(mimeType: String): Header = Header("Content-Type", mimeType)
    def Location(uri: String): Header = Header("Location", uri)
    def ETag(eTag: String): Header = Header("ETag", com.alvator.webserver.ETag.addQuotes(eTag))
  }

  final case class Header(name: String, value: String)

  object Headers {
    val empty: Headers = Headers(Nil)
    def apply(hs: Header*): Headers = Headers(hs.toList)
  }

  final case class Headers(items: List[Header]) {
    /**
     * Keys are lower-cased so lookups ignore case. For a repeated name toMap keeps the last entry
     * in items, which is the earliest added, since + and ++ put new headers in front.
     */
    lazy val map: Map[String, String] = items.map(item => item.name.toLowerCase -> item.value).toMap
    def get(name: String): Option[String] = map.get(name.toLowerCase)
    /**
     * Unlike get, returns every value for the name, newest first.
     */
    def getAll(name: String): List[String] = items.filter(_.name.equalsIgnoreCase(name)).map(_.value)

    def +(header: Header): Headers = Headers(header :: items)
    def ++(headers: Headers): Headers = Headers(headers.items ::: items)
    def ++(headers: Seq[Header]): Headers = Headers(headers.toList ++ items)
  }

  final case class Parameter(name: String, value: String)

  object Parameters {
    val empty: Parameters = Parameters(Nil)
    def apply(ps: Parameter*): Parameters = Parameters(ps.toList)
  }

  final case class Parameters(items: List[Parameter]) {
    /**
     * Case-sensitive, unlike Headers; for a repeated name the last item in the list wins.
     */
    lazy val map: Map[String, String] = items.map(item => item.name -> item.value).toMap
    def get(name: String): Option[String] = map.get(name)
    def getAll(name: String): List[String] = items.filter(p => p.name == name).map(_.value)
  }

  sealed trait RequestBody
  object RequestBody {
    /**
     * An absent body is represented as bytes over NoDataBytes rather than a separate case.
     */
    val empty: RequestBytes = RequestBytes(NoDataBytes)
  }

  final case class RequestBytes(bytes: DataBytes) extends RequestBody

  object FormItems {
    val empty: FormItems = FormItems(Nil)
  }

  final case class FormItems(items: List[FormItem]) extends RequestBody {
    /**
     * Only attribute items enter the map, so file uploads are skipped; a repeated name keeps its
     * last value.
     */
    lazy val attributeMap: Map[String, String] = items.collect {
      case AttributeItem(name, value) => name -> value
    }.toMap
    /**
     * Returns the first item with the name, attribute or file upload alike.
     */
    def get(name: String): Option[FormItem] = items.find(_.name == name)
    def getAll(name: String): List[FormItem] = items.filter(_.name == name)
  }

  sealed trait FormItem extends Product with Serializable {
    def name: String
  }

  final case class AttributeItem(name: String, value: String) extends FormItem

  final case class FileUploadItem(name: String, filename: String, length: Long, data: SyncDataBytes,
                            optContentType: Option[String]) extends FormItem

  val ElxPeerCertificateSubjectDN = "X-Elx-Peer-Certificate-SubjectDN"
  val ElxPeerIP = "X-Elx-Peer-IP"

  trait SSEEvent {
    def toByteArray: Array[Byte]
  }

  final case class BasicSSEEvent(id: Option[String], event: Option[String], data: String) extends SSEEvent {
    override def toByteArray: Array[Byte] = {
      // Lines are id, then event, then one "data:" line per line of data; data "a\nb" with event
      // "x" gives "event: x\ndata: a\ndata: b" followed by a blank line that ends the event.
      val ops = id.map(i => s"id: $i").toList ++ event.map(e => s"event: $e").toList
      // split drops trailing empty strings, so "a\n" yields one data line, while empty data still
      // yields a single "data: " line.
      val all = ops ++ (data split "\n").map(d => s"data: $d").toList
      all.mkString("", "\n", "\n\n").getBytes(DataBytes.UTF_8)
    }
  }

  object SSEEvent {
    /**
     * Neither form sets an id; the two-argument form sets only the event name.
     */
    def apply(data: String): SSEEvent = BasicSSEEvent(None, None, data)
    def apply(event: String, data: String): SSEEvent = BasicSSEEvent(None, Some(event), data)
  }
}
