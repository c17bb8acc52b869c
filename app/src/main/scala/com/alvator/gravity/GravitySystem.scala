/*
 * Builds handlers that route on the leading segments of the unmatched path: the extract helpers
 * pass segments to a function one nested level at a time, while fromMap and fromRoutes pick a
 * handler or use a fallback.
 */
package com.alvator.gravity

import Gravity._

object GravitySystem {

  def extractOne(fn: Segment => Handler): Handler = ctx =>
    ctx.unmatchedPath.headOption match {
      case Some(head) => fn(head)(ctx.descend())
      case None => NotFoundResponseT
    }

  def extractTwo(fn: (Segment, Segment) => Handler): Handler = request =>
    extractOne(a => extractOne(b => fn(a,b)))(request)

  def extractThree(fn: (Segment, Segment, Segment) => Handler): Handler = request =>
    extractOne(a => extractOne(b => extractOne(c => fn(a,b,c))))(request)

  def extractFour(fn: (Segment, Segment, Segment, Segment) => Handler): Handler = request =>
    extractOne(a => extractOne(b => extractOne(c => extractOne(d => fn(a, b, c, d)))))(request)

  def fromMap(routes: Map[Segment, Handler], orElse: Handler = NotFoundHandler): Handler = { ctx =>
    ctx.unmatchedPath.headOption.flatMap(routes.get).map {
      handler => handler(ctx.descend())
    } getOrElse {
      // Gets the undescended ctx, both when no segment is left and when the head has no map entry.
      orElse(ctx)
    }
  }

  def fromRoutes(routes: List[GravityRoute], orElse: Handler = NotFoundHandler): Handler = { request =>
    routes.find(_.matches(request)).map(_.run(request)) getOrElse orElse(request)
  }
}
