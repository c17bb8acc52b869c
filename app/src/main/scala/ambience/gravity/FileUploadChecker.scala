package ambience
package gravity

import com.alvator.arch.LoggingMixin
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityRequest
import com.alvator.gravity.GravityResponse
import monix.eval.Task

object FileUploadChecker {

  /**
    * Provides a basic skeleton for developers of file upload checking logic. Their concrete class
    * simply needs to provide the `isAllowed(fui)` method.
    *
    * @param next the next service in the chain
    */
  abstract class AbstractImplementation(next: Handler) extends Handler {
    this: LoggingMixin =>

    def apply(req: GravityRequest): Task[GravityResponse] = {
      // Only POST requests are checked; all other methods pass straight through.
      if (req.method != POST)
        next(req)
      else {
        // Non-file form items are not checked.
        val fuis = req.formItems.items.collect { case fui: FileUploadItem => fui }
        isAllowed(req.id, fuis).flatMap {
          case true =>
            next(req)

          case false =>
            log.error(s"Request[${req.id}] File upload rejected")
            // A rejected request never reaches next.
            BadRequestResponseT("File upload rejected")
        }
      }
    }

    // Checks the uploads one by one, stopping at the first rejected one
    final def isAllowed(reqId: RequestId, fuis: List[FileUploadItem]): Task[Boolean] = fuis match {
      // A request with no file items is allowed.
      case Nil =>
        Task.now(true)

      case head :: tail =>
        // Each check starts only after the previous one has finished.
        isAllowed(reqId, head).flatMap {
          case false =>
            Task.now(false)

          case true =>
            isAllowed(reqId, tail)
        }
    }

    def isAllowed(
      reqId: RequestId,
      fui: FileUploadItem
    ): Task[Boolean]
  }
}
