/*
 * Pulls the value after a named option from an argument string, returning None when the option is
 * absent or extraction fails.
 */
package ambience.ocr.crop

import scala.util.Try

object OptionParser {
  def parseOption(str: String, name: String): Option[String] = {
    Try {
        val idx = str.indexOf(s"$name ")
        if (idx != -1) {
          val str1 = str.substring(idx + name.length, str.length).trim()
          // For example, "--psm 6 --oem 1" with name "--psm" leaves "6 --oem 1" after trimming and
          // yields Some("6").
          Some(str1.takeWhile(!_.isSpaceChar))
        } else None
    }.toOption.flatten
  }

}
