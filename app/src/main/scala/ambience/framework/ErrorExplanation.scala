package ambience.framework

import ambience.util.{DuplicateKeyHandler, ExceptionUtil}
import com.alvator.arch.LogMessage

/**
 * Turns a failure of a document operation into a message for the user: a duplicate key is
 * explained as a name already in use, anything else carries the exception's message.
 */
object ErrorExplanation {
  def apply(msg: String, key: String, ex: Throwable): LogMessage =
    LogMessage.ErrorEx(s"$msg: ${explain(Some(key), ex)}", ex)

  def apply(msg: String, ex: Throwable): LogMessage =
    LogMessage.ErrorEx(s"$msg: ${explain(None, ex)}", ex)

  /** `ErrorExplanation(msg)` as the handler of `onErrorHandle`. */
  def apply(msg: String): Throwable => LogMessage = ex => apply(msg, ex)

  def explain(key: Option[String], ex: Throwable): String = {
    val duplicate: PartialFunction[Throwable, String] =
      DuplicateKeyHandler(key.map(k => s"'$k' already exists").getOrElse("already exists"))
    duplicate.applyOrElse(ex, (other: Throwable) =>
      key.map(k => s"$k: ").getOrElse("") + ExceptionUtil.getMessage(other))
  }
}
