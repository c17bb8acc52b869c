/*
 * Builds routes that each pair a request matcher with a handler and a request-adjusting function.
 * Each factory parses its path string once and reuses it for both the matcher and the adjustment.
 * A route is itself a matcher: `matches` delegates to the stored matcher, and `run` adjusts the
 * request before passing it to the handler. Path routes descend the request by the pattern's
 * `nonWildcardLength`, while the others pass it through unchanged.
 */
package com.alvator.gravity

import monix.eval.Task

import scala.annotation.targetName

object GravityRoute {
  import Gravity._

  /**
   * Raises an IllegalStateException whenever it is run; it serves as the handler for `log` routes,
   * which carry none of their own.
   */
  private val never: Handler = { _ =>
    Task.raiseError(new IllegalStateException("GravityRoute.never"))
  }

  def path(s: String, handler: Handler): GravityRoute = {
    val test = Path(s)

    GravityRoute(
      RequestMatcher.path(test),
      handler,
      descend(test.nonWildcardLength)
    )
  }

  def pathPrefix(s: String, handler: Handler): GravityRoute = {
    val test = Path(s)

    GravityRoute(
      RequestMatcher.pathPrefix(test),
      handler,
      descend(test.nonWildcardLength)
    )
  }

  /**
   * The method test sits inside the matcher, so a request with another method does not match this
   * route at all.
   */
  def path(method: Method, s: String, handler: Handler): GravityRoute = {
    val test = Path(s)

    GravityRoute(
      RequestMatcher.and(RequestMatcher.path(test), RequestMatcher.method(method)),
      handler,
      descend(test.nonWildcardLength)
    )
  }

  def pathPrefix(method: Method, s: String, handler: Handler): GravityRoute = {
    val test = Path(s)

    GravityRoute(
      RequestMatcher.and(RequestMatcher.pathPrefix(test), RequestMatcher.method(method)),
      handler,
      descend(test.nonWildcardLength)
    )
  }

  /**
   * Only the path decides the match here, so a request with the wrong method is still claimed and
   * answered with MethodNotAllowedResponseT by `only`.
   */
  def pathOnly(method: Method, s: String, handler: Handler): GravityRoute = {
    val test = Path(s)

    GravityRoute(
      RequestMatcher.path(test),
      only(method, handler),
      descend(test.nonWildcardLength)
    )
  }

  def pathPrefixOnly(method: Method, s: String, handler: Handler): GravityRoute = {
    val test = Path(s)

    GravityRoute(
      RequestMatcher.pathPrefix(test),
      only(method, handler),
      descend(test.nonWildcardLength)
    )
  }

  // Curried forms of the above, as in path("x") { handler } or pathOnly(GET)("x") { handler }.
  // (targetName keeps their JVM names apart from the uncurried forms, which erase alike.)
  @targetName("pathC") def path(s: String)(handler: Handler): GravityRoute = path(s, handler)
  @targetName("pathPrefixC") def pathPrefix(s: String)(handler: Handler): GravityRoute = pathPrefix(s, handler)
  @targetName("pathMC") def path(method: Method, s: String)(handler: Handler): GravityRoute = path(method, s, handler)
  @targetName("pathPrefixMC") def pathPrefix(method: Method, s: String)(handler: Handler): GravityRoute =
    pathPrefix(method, s, handler)
  @targetName("pathOnlyC") def pathOnly(method: Method, s: String)(handler: Handler): GravityRoute =
    pathOnly(method, s, handler)
  @targetName("pathPrefixOnlyC") def pathPrefixOnly(method: Method, s: String)(handler: Handler): GravityRoute =
    pathPrefixOnly(method, s, handler)
  @targetName("pathMCC") def path(method: Method)(s: String)(handler: Handler): GravityRoute = path(method, s, handler)
  @targetName("pathOnlyMCC") def pathOnly(method: Method)(s: String)(handler: Handler): GravityRoute =
    pathOnly(method, s, handler)

  /**
   * Uses `identity` as the adjustment, so the handler sees the request unchanged.
   */
  def all(handler: Handler): GravityRoute = GravityRoute(RequestMatcher.all, handler, identity)

  def log(fn: GravityRequest => Unit): GravityRoute = GravityRoute(RequestMatcher.log(fn), never, identity)

  def get(handler: Handler): GravityRoute = GravityRoute(RequestMatcher.get, handler, identity)

  def post(handler: Handler): GravityRoute = GravityRoute(RequestMatcher.post, handler, identity)

  /**
   * Checks the method when the handler runs rather than when the route is matched.
   */
  def only(method: Method, handler: Handler): Handler = { (request: GravityRequest) =>
    if (RequestMatcher.method(method).matches(request)) handler(request) else MethodNotAllowedResponseT
  }

  /**
   * Curried so that `descend(n)` alone yields the `adjust` function stored in a route.
   */
  def descend(count: Int)(request: GravityRequest): GravityRequest = request.descend(count)

  /**
   * Empties `unmatchedPath`, leaving nothing of the path for later matching.
   */
  def descendAll(request: GravityRequest): GravityRequest = request.copy(unmatchedPath = Path.empty)
}

final case class GravityRoute(matcher: RequestMatcher, handler: Gravity.Handler, adjust: GravityRequest => GravityRequest)
    extends RequestMatcher {
  override def matches(request: GravityRequest): Boolean = matcher.matches(request)
  /**
   * Does not call `matches` itself. `adjust` runs first, so the handler receives the descended
   * request.
   */
  def run(request: GravityRequest): Task[GravityResponse] = handler(adjust(request))
}
