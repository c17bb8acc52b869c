/*
 * Turns named string form fields of a request into arguments for a request handler. Each
 * combinator returns a Handler that looks every name up through formItemHelper in the order given.
 * If all of them are plain attribute values, they go to the supplied function, and the Handler it
 * returns runs on the same request. The first name that is missing or holds a file upload stops
 * the lookup and yields a bad-request response in an already-completed Task.
 */
package ambience
package gravity

import com.alvator.arch.LoggingMixin
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityRequest
import com.alvator.gravity.GravityResponse
import monix.eval.Task

trait FormHelper {
  // The self type needs LoggingMixin so that log is available when formItemHelper rejects a field.
  self: LoggingMixin =>

  /**
   * Turns an attribute item into its value. A file upload or a missing name is logged at info
   * level and becomes a BadRequestResponse, so callers only choose between going on and returning
   * that error.
   */
  private def formItemHelper(request: GravityRequest, name: String): Either[GravityResponse, String] =
    request.formItems.get(name) match {
      case Some(attr: AttributeItem)    => Right(attr.value)
      case Some(file: FileUploadItem)   => log.info(s"Request parameter $name is not a string"); Left(BadRequestResponse())
      case None                         => log.info(s"Request missing form item $name (got ${request.formItems.items})"); Left(BadRequestResponse())
    }

  def formItem(a: String)
              (fn: String => Handler): Handler =
    request =>
      formItemHelper(request, a) match {
        case Right(v1) =>
          // The extracted value picks the inner Handler, which then runs on the same request.
          fn(v1)(request)
        case Left(errorResponse) =>
          Task.now(errorResponse)
      }

  /**
   * Single-name overload that behaves exactly like formItem.
   */
  @Deprecated
  def formItems(a: String)
               (fn: String => Handler): Handler =
    formItem(a)(fn)

  def formItems(a: String, b: String)
               (fn: (String, String) => Handler): Handler =
    request => {
      (for {
        // Either is right-biased, so if a is missing, b is never looked up. A request lacking both
        // fields therefore logs one message, about a, not two.
        v1 <- formItemHelper(request, a)
        v2 <- formItemHelper(request, b)
      } yield (v1, v2)) match {
        case Right(values) =>
          // tupled lets the two-argument function take the (v1, v2) pair directly.
          fn.tupled(values)(request)
        case Left(errorResponse) =>
          Task.now(
            errorResponse
          )
      }
    }

  def formItems(a: String, b: String, c: String)
               (fn: (String, String, String) => Handler): Handler =
    request => {
      (for {
        v1 <- formItemHelper(request, a)
        v2 <- formItemHelper(request, b)
        v3 <- formItemHelper(request, c)
      } yield (v1, v2, v3)) match {
        case Right(values) =>
          fn.tupled(values)(request)
        case Left(errorResponse) =>
          Task.now(
            errorResponse
          )
      }
    }

  def formItems(a: String, b: String, c: String, d: String)
               (fn: (String, String, String, String) => Handler): Handler =
    request => {
      (for {
        v1 <- formItemHelper(request, a)
        v2 <- formItemHelper(request, b)
        v3 <- formItemHelper(request, c)
        v4 <- formItemHelper(request, d)
      } yield (v1, v2, v3, v4)) match {
        case Right(values) =>
          fn.tupled(values)(request)
        case Left(errorResponse) =>
          Task.now(
            errorResponse
          )
      }
    }

  def formItems(a: String, b: String, c: String, d: String, e: String)
               (fn: (String, String, String, String, String) => Handler): Handler =
    request => {
      (for {
        v1 <- formItemHelper(request, a)
        v2 <- formItemHelper(request, b)
        v3 <- formItemHelper(request, c)
        v4 <- formItemHelper(request, d)
        v5 <- formItemHelper(request, e)
      } yield (v1, v2, v3, v4, v5)) match {
        case Right(values) =>
          fn.tupled(values)(request)
        case Left(errorResponse) =>
          Task.now(
            errorResponse
          )
      }
    }

  def formItems(a: String, b: String, c: String, d: String, e: String, f: String)
               (fn: (String, String, String, String, String, String) => Handler): Handler =
    request => {
      (for {
        // Names are checked left to right, from a to f, so the first missing one decides which
        // name is logged.
        v1 <- formItemHelper(request, a)
        v2 <- formItemHelper(request, b)
        v3 <- formItemHelper(request, c)
        v4 <- formItemHelper(request, d)
        v5 <- formItemHelper(request, e)
        v6 <- formItemHelper(request, f)
      } yield (v1, v2, v3, v4, v5, v6)) match {
        case Right(values) =>
          fn.tupled(values)(request)
        case Left(errorResponse) =>
          Task.now(
            errorResponse
          )
      }
    }
}
