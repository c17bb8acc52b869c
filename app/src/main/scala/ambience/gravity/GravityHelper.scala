/*
 * Builds Gravity request handlers from functions that need one piece of the request, such as a
 * decoded body, a parameter, leading path segments, a cookie or a privileged user. Each combinator
 * pulls that piece out and either calls the function or answers with an error response itself, so
 * handlers nest without repeating checks. Body readers first buffer the whole DataBytes inside a
 * Task, and they yield None for form-item bodies. The segment combinators descend the request, so
 * inner handlers match only the rest of the path.
 */
package ambience.gravity
import ambience.module.UserDB.{User => UserDBUser}
import ambience.module.CustomOAuth2Client
import com.alvator.arch.{DataBytes, LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.{Debug, Info, None => LMNone}
import com.alvator.gravity.Gravity.{RequestBytes, FormItems}
import com.alvator.gravity.{Gravity, GravityCookie, GravityRequest, GravityResponse}
import com.alvator.gravity.Gravity.{Handler, Segment}
import com.alvator.gravity.netty4.HttpHandler
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task

object GravityHelper extends LoggingHelper2 with FormHelper with ParameterHelper {

  import Gravity._

  /**
   * Debug text is shown only in developer mode and otherwise becomes a plain OK. Info text is
   * returned as text. Any other message kind becomes a 400 carrying its msg.
   */
  def toResponse(msg: LogMessage): GravityResponse = msg match {
    case LMNone      => OkResponse()
    case Debug(txt)  => if (HttpHandler.DeveloperMode()) GravityResponse.text(txt) else OkResponse()
    case Info(txt)   => GravityResponse.text(txt)
    case _           => BadRequestResponse(msg.msg)
  }

  /**
   * fn is by-name and is evaluated on each request, after the unmatched path has been logged.
   */
  def logRoute(msg: String)(fn: => Handler): Handler = request => {
    log.info(s"$msg unmatched: ${request.unmatchedPath.toString}")
    fn(request)
  }

  /**
   * A missing body, a form-item body and invalid JSON all give the same 400, because jsonT folds
   * each of them into None.
   */
  def withJsonBody(fn: Json => Handler): Handler = request =>
    jsonT(request).flatMap {
      case Some(json) => fn(json)(request)
      case None       => BadRequestResponseT("Missing json body")
    }

  def withTextBody(fn: String => Handler): Handler = request =>
    textT(request).flatMap {
      case Some(text) => fn(text)(request)
      case None       => BadRequestResponseT("Missing text body")
    }

  def withBytesBody(fn: Array[Byte] => Handler): Handler = request =>
    bytesT(request).flatMap {
      case Some(bytes) => fn(bytes)(request)
      case None        => BadRequestResponseT("Missing body")
    }

  def jsonT(request: GravityRequest): Task[Option[Json]] = request.body match {
    case RequestBytes(bytes)  => jsonT(bytes)
    case FormItems(items)     => {
      log.info(s"jsonT requested from FormItems (${request.path.toString})")
      Task.now(None)
    }
  }

  /**
   * Decodes the buffered bytes as UTF-8 before parsing. A parse failure is logged and becomes None
   * rather than a failed Task.
   */
  def jsonT(dataBytes: DataBytes): Task[Option[Json]] =
    DataBytes.toFullT(dataBytes).map { db =>
      parse(new String(db.bytes, UTF_8)) match {
        case Right(json)  => Some(json)
        case Left(value)  => {
          log.info(s"Can't parse $value as json")
          None
        }
      }
    }

  def bytesT(request: GravityRequest): Task[Option[Array[Byte]]] = request.body match {
    // Only a form-item body gives None here, so an empty byte body still reaches the caller as
    // Some.
    case RequestBytes(bytes)  => bytesT(bytes).map(b => Some(b))
    case FormItems(items)     => {
      log.info(s"bytesT requested from FormItems (${request.path.toString})")
      Task.now(None)
    }
  }

  def bytesT(dataBytes: DataBytes): Task[Array[Byte]] =
    DataBytes.toFullT(dataBytes).map(db => db.bytes)

  def textT(request: GravityRequest): Task[Option[String]] = request.body match {
    // Decodes as UTF-8. As with bytesT, None only comes from a form-item body.
    case RequestBytes(bytes)  => textT(bytes).map(s => Some(s))
    case FormItems(items)     => {
      log.info(s"textT requested from FormItems (${request.path.toString})")
      Task.now(None)
    }
  }

  def textT(dataBytes: DataBytes): Task[String] =
    DataBytes.toFullT(dataBytes).map(db => new String(db.bytes, UTF_8))

  /**
   * Looks the name up with formParameter, unlike withParameter below which uses parameter. Either
   * way a missing value gives a 400 naming it.
   */
  def withFormParameter(name: String)(fn: String => Handler): Handler = request =>
    request.formParameter(name) match {
      case Some(value)  => fn(value)(request)
      case None         => BadRequestResponseT(s"Missing form parameter '$name'")
    }

  def withParameter(name: String)(fn: String => Handler): Handler = request =>
    request.parameter(name) match {
      case Some(value)  => fn(value)(request)
      case None         => BadRequestResponseT(s"Missing parameter '$name'")
    }

  @Deprecated
  def seg1(request: GravityRequest)(fn: Segment => Task[GravityResponse]): Task[GravityResponse] =
    // The request is not passed to fn, so the segment stays in the request's unmatched path.
    request.unmatchedPath.headOption.
      map(seg => fn(seg)).
      getOrElse(NotFoundResponseT())

  @Deprecated
  def seg2(request: GravityRequest)(fn: (Segment, Segment) => Task[GravityResponse]): Task[GravityResponse] =
    if (request.unmatchedPath.segments.length >= 2) {
      val s1 = request.unmatchedPath.segments(0)
      val s2 = request.unmatchedPath.segments(1)
      fn(s1, s2)
    } else NotFoundResponseT()

  // The segN handlers consume N leading path segments and pass the rest of the request on
  def seg1(fn: Segment => Handler): Handler = request =>
    request.unmatchedPath.segments.headOption match {
      // For an unmatched path /a/b, fn gets "a" and its handler sees /b.
      case Some(seg)  => fn(seg)(request.descend(1))
      case None       => NotFoundResponseT()
    }

  def seg2(fn: (Segment, Segment) => Handler): Handler = request =>
    // With fewer than two segments the answer is 404. For /users/42/x, s1 is users, s2 is 42 and
    // the inner handler sees /x.
    if (request.unmatchedPath.segments.length >= 2) {
      val s1 = request.unmatchedPath.segments(0)
      val s2 = request.unmatchedPath.segments(1)
      fn(s1, s2)(request.descend(2))
    } else NotFoundResponseT()

  def seg3(fn: (Segment, Segment, Segment) => Handler): Handler = request =>
    if (request.unmatchedPath.segments.length >= 3) {
      val s1 = request.unmatchedPath.segments(0)
      val s2 = request.unmatchedPath.segments(1)
      val s3 = request.unmatchedPath.segments(2)
      fn(s1, s2, s3)(request.descend(3))
    } else NotFoundResponseT()

  def seg4(fn: (Segment, Segment, Segment, Segment) => Handler): Handler = request =>
    if (request.unmatchedPath.segments.length >= 4) {
      val s1 = request.unmatchedPath.segments(0)
      val s2 = request.unmatchedPath.segments(1)
      val s3 = request.unmatchedPath.segments(2)
      val s4 = request.unmatchedPath.segments(3)
      fn(s1, s2, s3, s4)(request.descend(4))
    } else NotFoundResponseT()

  def getCookie(name: String)(fn: Option[GravityCookie] => Handler): Handler = request =>
    // The cookie is passed as an Option, so its absence is left to fn rather than producing an
    // error response.
    fn(request.cookies.get(name))(request)

  @Deprecated
  def withUser(oAuth2Client: CustomOAuth2Client, id: String)(fn: (UserDBUser, GravityRequest) => Task[GravityResponse]): Handler =
    oAuth2Client.approveWithUser { user => request =>
      // The needed privilege is "mod-" plus id, so id "chat" requires "mod-chat". A user without
      // it gets 404 rather than 403.
      if (user.privileges.contains(s"mod-$id")) {
        fn(user, request)
      } else {
        NotFoundResponseT()
      }
    }

  @Deprecated
  def withPrivilege(privilegeName: String, user: UserDBUser)(fn: => Handler): Handler =
    // The check runs once, when the handler is built, not on each request. fn is only evaluated
    // when the user holds the privilege.
    if (user.privileges.contains(privilegeName)) fn
    else {
      log.info(s"User ${user.name} does not have privilege $privilegeName")
      ForbiddenHandler
    }

  /**
   * The request is ignored, and every call answers with the same temporary redirect to target.
   */
  def redirectHandler(target: String): Handler = _ => Task.now(TempRedirectResponse(target))

}
