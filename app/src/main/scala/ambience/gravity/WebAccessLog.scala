/*
 * Wraps a request handler so that each response it reports through GravityLogger's logOut callback
 * is appended as an access record. apply notes the arrival time, and the callback builds an Access
 * from the request, the response, the elapsed milliseconds and the cookie name. Access then works
 * out each log field on demand, including the session id decoded from the sign-in cookie.
 */
package ambience.gravity

import ambience.module.SessionDataDecoder
import com.alvator.api.WebAPI.{WebAccess, WebAccessAppender}
import com.alvator.arch.SyncDataBytes
import com.alvator.gravity.Gravity.{ElxPeerIP, Handler, RequestBytes}
import com.alvator.gravity.GravityLogger.RichGravityHandler
import com.alvator.gravity.{GravityRequest, GravityResponse}
import monix.eval.Task

/**
 * The handler wrapped with GravityLogger so each answered request is appended through the WebAccessAppender, with the
 * session of the sign-in cookie `cookieName` as its session id.
 */
object WebAccessLog {

  def apply(appender: WebAccessAppender, cookieName: String)(handler: Handler): Handler = request => {
    // This is taken before the handler runs, and the callback subtracts it from the time at which
    // it runs.
    val received = System.currentTimeMillis
    handler.logOut((req, resp) => Task(appender.append(Access(received, System.currentTimeMillis - received, req, resp, cookieName))))(request)
  }

  /** A request and its response, as the appender reads them; a streamed body counts 0 bytes. */
  final case class Access(received: Long, elapsedTime: Long, request: GravityRequest, response: GravityResponse, cookieName: String) extends WebAccess {
    /**
     * Path a/b with query x=1 gives /a/b?x=1, and without a query it gives just /a/b.
     */
    def getRequestURI: Option[String] = Some(getPath + getQueryString.map("?" + _).getOrElse(""))
    def getPath: String = "/" + request.path
    /**
     * A null or empty query string becomes None, so no bare "?" is appended.
     */
    def getQueryString: Option[String] = Option(request.queryString).filter(_.nonEmpty)
    def getProtocol: String = "HTTP/1.1"
    def getMethod: String = request.method.toString
    def getSessionID: Option[String] =
      // This is None when the cookie is absent or does not decode, because a decoding failure is
      // dropped rather than raised.
      request.cookies.get(cookieName).flatMap(cookie => SessionDataDecoder(cookie.value).toOption).map(_.sessionId)
    def getServerName: Option[String] = Some(request.host.value)
    def getRemoteAddr: Option[String] = request.headers.get(ElxPeerIP)
    def getRequestHeader(key: String): Option[String] = request.headers.get(key)
    /**
     * Only a request body held as whole bytes is measured.
     */
    def getRequestContentLength: Long = request.body match {
      case RequestBytes(bytes: SyncDataBytes) => bytes.length
      case _                                  => 0L
    }
    def getResponseContentLength: Long = response.body match {
      case bytes: SyncDataBytes => bytes.length
      case _                    => 0L
    }
    def getResponseHeader(key: String): Option[String] = response.headers.get(key)
    def getStatusCode: Int = response.status.code
  }
}
