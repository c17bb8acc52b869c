/*
 * Wraps a handler so that a request whose If-None-Match headers contain the quoted etag gets Not
 * Modified instead of running it.
 */
package com.alvator.gravity

import Gravity._
import monix.eval.Task

object IfNoneMatchHandler {

  def apply(etag: String)(inner: Handler): Handler = { request =>

      val inm = request.headers.getAll("If-None-Match").mkString(", ")

      if (inm.contains(quote(etag))) {
        Task.now(GravityResponse(Status.NotModified))
      } else {
        inner(request)
      }
  }

  def quote(s: String) = "\"" + s + "\""
}
