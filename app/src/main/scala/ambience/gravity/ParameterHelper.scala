/*
 * Wraps request handlers so they receive named request parameters as strings, or get a bad-request
 * response when one is missing. Each public method looks up the names in order with `param`, which
 * gives `Right(value)` or `Left` holding a deferred error task. The first missing name stops the
 * lookup and its error task becomes the response, so `fn` runs only when every name is present.
 */
package ambience.gravity

import scala.language.postfixOps

import com.alvator.arch.LoggingMixin
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse}
import monix.eval.Task

trait ParameterHelper {
  // Classes mixing this in must also be a `LoggingMixin`, which supplies `log`.
  self: LoggingMixin ⇒

  /**
   * Monix `Task` defers this block, so the message is logged only when the response task is run.
   */
  private def missingParameter(request: GravityRequest, name: String) = Task {
    val msg = s"Request missing parameter $name (got ${request.parameters.map})"
    log.info(msg)
    BadRequestResponse(msg)
  }

  private def param(request: GravityRequest, name: String): Either[Task[GravityResponse], String] =
    // `toRight` takes its argument by name, so the error task is built only when the parameter is
    // absent.
    request.parameter(name).toRight(missingParameter(request, name))

  def parameter(a: String)(fn: String ⇒ Handler): Handler = request ⇒
    // `merge` returns either branch as the response; postfix syntax needs the `postfixOps` import.
    param(request, a) map (v ⇒ fn(v)(request)) merge

  def parameters(a: String, b: String)(fn: (String, String) ⇒ Handler): Handler = request ⇒
    (for {
      // Right-biased `Either` stops at the first `Left`: with both "a" and "b" missing, the
      // response names only "a".
      v1 ← param(request, a)
      v2 ← param(request, b)
    } yield (v1, v2)) match {
      // `tupled` spreads the collected values into `fn`'s arguments in the same order as the
      // names.
      case Right(values)       ⇒ (fn.tupled(values))(request)
      case Left(errorResponse) ⇒ errorResponse
    }

  def parameters(a: String, b: String, c: String)(fn: (String, String, String) ⇒ Handler): Handler = request ⇒
    (for {
      v1 ← param(request, a)
      v2 ← param(request, b)
      v3 ← param(request, c)
    } yield (v1, v2, v3)) match {
      case Right(values)       ⇒ (fn.tupled(values))(request)
      case Left(errorResponse) ⇒ errorResponse
    }

  def parameters(a: String, b: String, c: String, d: String)(fn: (String, String, String, String) ⇒ Handler): Handler = request ⇒
    (for {
      v1 ← param(request, a)
      v2 ← param(request, b)
      v3 ← param(request, c)
      v4 ← param(request, d)
    } yield (v1, v2, v3, v4)) match {
      case Right(values)       ⇒ (fn.tupled(values))(request)
      case Left(errorResponse) ⇒ errorResponse
    }

  def parameters(a: String, b: String, c: String, d: String, e: String)(fn: (String, String, String, String, String) ⇒ Handler): Handler = request ⇒
    (for {
      v1 ← param(request, a)
      v2 ← param(request, b)
      v3 ← param(request, c)
      v4 ← param(request, d)
      v5 ← param(request, e)
    } yield (v1, v2, v3, v4, v5)) match {
      case Right(values)       ⇒ (fn.tupled(values))(request)
      case Left(errorResponse) ⇒ errorResponse
    }

  def parameters(a: String, b: String, c: String, d: String, e: String, f: String)
                (fn: (String, String, String, String, String, String) ⇒ Handler): Handler = request ⇒
    (for {
      v1 ← param(request, a)
      v2 ← param(request, b)
      v3 ← param(request, c)
      v4 ← param(request, d)
      v5 ← param(request, e)
      // A missing sixth name still rejects the request after the first five were found.
      v6 ← param(request, f)
    } yield (v1, v2, v3, v4, v5, v6)) match {
      case Right(values)       ⇒ (fn.tupled(values))(request)
      case Left(errorResponse) ⇒ errorResponse
    }
}
