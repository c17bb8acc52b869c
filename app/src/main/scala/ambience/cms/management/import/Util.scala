/*
 * Import helpers: get a MIME type from a file name's extension, find a name not yet in a list, and
 * make random UUID strings.
 */
package ambience.cms
package management.`import`

import java.util.UUID

import com.alvator.arch.LoggingHelper2

object Util extends LoggingHelper2 {

  def getMimetypeFromName(name: String): String = {
    // Takes the text from the last dot and lowercases it. With no dot the whole name is compared,
    // so 'README' falls through to octet-stream.
    val ext = name.splitAt(name.lastIndexOf(".").max(0))._2.trim.toLowerCase
    ext match {
      case ".js"  => "text/javascript"
      case ".css" => "text/css"
      case ".gif" => "image/gif"
      case ".jpg" => "image/jpeg"
      case ".png" => "image/png"
      case _      => "application/octet-stream"
    }
  }

  /**
   * An item not in the list is returned unchanged. Otherwise fn(item, 1) through fn(item, 1000)
   * are tried in order, and None means all of them were taken.
   */
  def ensureUnique[T](curr: List[T], fn: (T, Int) => T)(item: T): Option[T] = {
    if (curr.contains(item)) {
      log info s"Name '$item' already exists"
      var result: Option[T] = None
      var found   = false
      var counter = 1
      val max     = 1000
      while (!found && counter <= max) {
        val newItem = fn(item, counter)
        log info s"Trying '$newItem'"
        if (!curr.contains(newItem)) {
          result = Some(newItem)
          found = true
        }
        counter = counter + 1
      }
      result
    } else Some(item)
  }

  def uuid(): String = UUID.randomUUID().toString

}
