/*
 * Splits slash-separated ids at their last '/' into a prefix and the final segment.
 */
package ambience.form

object RepeatHelper {
  def getLocalId(id: String): String = {
    val idx = id.lastIndexOf('/')
    id.substring(idx + 1)
  }

  def splitRepeated(id: String): (String,String) = {
    // For example, "a/b/c" yields ("a/b/", "c"), and the prefix keeps its trailing slash.
    val idx = id.lastIndexOf('/')
    val existingPrefix = id.substring(0, idx + 1)
    val existingSuffix = id.substring(idx + 1)
    (existingPrefix, existingSuffix)
  }
}
