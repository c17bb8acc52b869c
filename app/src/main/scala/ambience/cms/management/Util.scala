/*
 * Filesystem and string helpers for recursive deletion, file-name sanitising and tab indentation.
 */
package ambience.cms.management

import java.io.File

import scala.jdk.CollectionConverters._

object Util {

  val publishBase: String       = "../.."
  val snapshotBase: String      = "../../.."

  /**
   * Children are removed first because a directory must be empty before it can be deleted.
   */
  def deleteDir(dirFile: File): Unit = {
    if(dirFile.isDirectory){
      dirFile.listFiles.foreach(deleteDir)
    }
    dirFile.delete()
  }

  /**
   * Example: "C:\d/a$b " keeps "a$b ", which then becomes "a_b".
   */
  def safeString(s: String): String = {
    if(s.contains("\\")) safeString(s.substring(s.lastIndexOf("\\") + 1))
    else if(s.contains("/")) safeString(s.substring(s.lastIndexOf("/") + 1))
    else "$&*?<>:".foldLeft(s){case (acc, c)=> acc.replace(s"$c", "_")}.trim
  }

  def applyLeftPadding(str: String): String =
    str.lines()
      .toList
      .asScala
      .map(pad)
      .mkString("\n")

  def pad(line: String): String = "\t" + line

}
