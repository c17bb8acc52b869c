/*
 * Wraps a handler so an optional hook runs on each request before it, and another on the request
 * and response after it, returning the response unchanged.
 */
package com.alvator.gravity

import monix.eval.Task

object GravityLogger {
  import Gravity._

  type In  = GravityRequest => Task[Unit]
  type Out = (GravityRequest, GravityResponse) => Task[Unit]

  implicit class RichGravityHandler(handler: Handler) {
    def log(in: In, out: Out): Handler         = apply(Some(in), Some(out))(handler)
    def logIn(in: In): Handler                 = apply(Some(in), None     )(handler)
    def logOut(out: Out): Handler              = apply(None    , Some(out))(handler)
  }

  def apply(optIn: Option[In], optOut: Option[Out])(handler: Handler): Handler =
    request => for {
      // An absent hook is Task.unit; a failing hook fails the task, so the handler is skipped.
      _        <- optIn map (_ apply request) getOrElse Task.unit
      response <- handler(request)
      _        <- optOut map (_ apply (request, response)) getOrElse Task.unit
    } yield response
}
