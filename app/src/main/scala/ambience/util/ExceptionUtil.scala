/*
 * Gives an exception's message, or its toString when the message is null.
 */
package ambience
package util

object ExceptionUtil {
  def getMessage(ex: Throwable): String = Option(ex.getMessage).getOrElse(String.valueOf(ex))
}
