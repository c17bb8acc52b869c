/*
 * One mebibyte in bytes, 1024 × 1024 = 1,048,576.
 */
package ambience.repository

object Constants {
  val OneMB: Int = 1024 * 1024
}
