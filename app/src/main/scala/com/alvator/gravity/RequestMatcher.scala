/*
 * Defines request predicates for routing: path tests look at the request's unmatched path, method
 * tests look at its method, and and/or join any number of matchers.
 */
package com.alvator.gravity

import Gravity._

trait RequestMatcher {

  def matches(req: GravityRequest): Boolean
}

object RequestMatcher {

  def path(test: Path): RequestMatcher =
    req => PathMatcher.path(test).matches(req.unmatchedPath)

  def pathPrefix(test: Path): RequestMatcher =
    req => PathMatcher.pathPrefix(test).matches(req.unmatchedPath)

  def endsWith(suffix: String): RequestMatcher =
    req => PathMatcher.endsWith(suffix).matches(req.unmatchedPath)

  val all: RequestMatcher = _ => true

  // Only observes the request; never matches
  def log(fn: GravityRequest => Unit): RequestMatcher = req => {
    fn(req)
    false
  }

  def method(m: Method): RequestMatcher =
    _.method == m

  val get = method(GET)
  val post = method(POST)
  val delete = method(DELETE)

  /**
   * With no arguments this yields true, while or yields false, as forall and exists do on empty
   * sequences.
   */
  def and(ms: RequestMatcher*): RequestMatcher = req =>
    ms.forall(_.matches(req))

  def or(ms: RequestMatcher*): RequestMatcher = req =>
    ms.exists(_.matches(req))

  trait PathMatcher {
    def matches(path: Path): Boolean
  }

  object PathMatcher {
    def path(test: Path): PathMatcher = _ == test

    def pathPrefix(test: Path): PathMatcher = _ startsWith test

    def endsWith(suffix: String): PathMatcher =
      // False for a path with no segments; only the last segment is checked, so a last segment
      // b.css matches suffix .css.
      _.segments.lastOption.exists(_.value.endsWith(suffix))

    val all: PathMatcher = _ => true
  }
}
