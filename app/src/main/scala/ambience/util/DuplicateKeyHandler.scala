/*
 * Builds a catch handler that turns either form of Mongo duplicate-key error into the lazily
 * evaluated fallback u.
 */
package ambience
package util

import com.mongodb._

object DuplicateKeyHandler {
  def apply[U](u: => U): PartialFunction[Throwable, U] = {
    case ex: DuplicateKeyException => u
    case ex: MongoWriteException if ex.getError.getCategory == ErrorCategory.DUPLICATE_KEY => u
  }
}
