/*
 * Supports data import: it checks and escapes CSV field names, turns MongoDB bulk-write
 * duplicate-key errors into user messages after logging the offending ids, opens XLSX files as
 * streaming workbooks, and shortens sheet-derived collection names. The two message builders both
 * extract ids through getDuplicateId; the other helpers stand alone.
 */
package ambience.ie.importdata

import java.io.File

import scala.jdk.CollectionConverters._
import scala.util.Try
import scala.util.matching.Regex

import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.MongoBulkWriteException
import com.github.pjfanning.xlsx.StreamingReader
import org.apache.commons.codec.binary.Base64
import org.apache.poi.ss.usermodel.Workbook

import ambience.importdata.ImportModel.ItemImportSettings
import ImportLogging._
import StoreDataHandler.Context

object Util extends LoggingHelper2 {
  /**
   * Greedy leading .* makes the capture the last run of 24 lowercase hex characters in the
   * message.
   */
  val ObjectIdPattern: Regex = ".*([0-9a-f]{24}).*".r
  /**
   * Captures the text between the last two double quotes, e.g. `{ _id: "abc" }` gives abc.
   */
  val IdPattern: Regex = ".*\"(.*)\".*".r

  /**
    * Validate CSV header row to ensure all columns are valid field names
    *
    * A first header starting with "{" or "[{" is not supported.
    * Fields starting with $ are not supported.
    * Fields with "." (dots) are not supported.
    *
    * @param headers header row
    * @return an error message if validation fails, otherwise None
    */
  def validateCSVHeader(headers: List[String]): Option[String] = {
    val illegelStartFound = headers.headOption
      .exists(h => h.startsWith("{") || h.startsWith("[{"))
    // Checks use trimmed names but report them untrimmed; distinct lists a name like "$a.b" only
    // once.
    val dollarOrDotFound = (headers.filter(_.trim.startsWith("$")) ++
      headers.filter(_.trim.contains("."))).distinct.map(f => s"'$f'")
    if (illegelStartFound)
      Some("Illegal characters found, headers start with '{' or '[{'")
    else if (dollarOrDotFound.nonEmpty)
      Some(
        "Illegal characters found, fields can not start with '$' or contain '.' [" +
          dollarOrDotFound.mkString(" ") +
          "]")
    else None
  }

  /**
   * Recursion handles repeated leading dollars: "$$a.b" becomes "<dollar><dollar>a<dot>b".
   */
  def safeFieldName(s: String): String = {
    val s2 =
      if (s.startsWith("$")) "<dollar>" + safeFieldName(s.stripPrefix("$"))
      else s
    s2.replace(".", "<dot>")
  }

  def buildItemDuplicateIdErrorMsg(
      importSettings: ItemImportSettings,
      e: MongoBulkWriteException): String = {
    // Messages matching neither pattern are dropped from the logged id list.
    val ids = e.getWriteErrors.asScala.map(_.getMessage).flatMap(getDuplicateId)
    duplicatesFound(importSettings, ids.toList)
    "Import Failed: file contains duplicate _id(s), please select Strip _id if you want to append. See Event Log for details."
  }

  def buildFileDuplicateIdErrorMsg(
      cxt: Context,
      e: MongoBulkWriteException): String = {
    val ids = e.getWriteErrors.asScala.map(_.getMessage).flatMap(getDuplicateId)
    duplicatesFound(cxt, ids.toList)
    "Upload Failed: file contains duplicate _id(s). See Event Log for details."
  }

  def getDuplicateId(msg: String): Option[String] = msg match {
    case null => None
    case ObjectIdPattern(id) => Some(id)
    case IdPattern(id) => Some(id)
    case _ => None
  }

  def openXSLXWorkbook(
      file: File,
      password: Option[String]
  ): Workbook = {
    val decodedPW = password
      .map(Base64.decodeBase64)
      .map(new String(_, "UTF-8"))
    val builder = StreamingReader
      .builder()
      .rowCacheSize(100)
      .bufferSize(4096)
    decodedPW match {
      // Tries without the password first; only if that throws does it retry with it, and a second
      // failure propagates.
      case Some(pw) => Try(builder.open(file)).getOrElse(builder.password(pw).open(file))
      case None => builder.open(file)
    }
  }

  def fixXLSXCollectionName(sheetIdx: Int, colName: String): String = {
    val idx = colName.lastIndexOf("-data-")
    if (idx != -1) {
      val (l, r) = colName.splitAt(idx)
      val prefix = "s" + sheetIdx + "-" + l
      // Trims the end of the prefix so the name totals 57 characters: sheet 2, l of 40 and r of 20
      // give 43+20-57=6 dropped; a negative count drops nothing.
      val toTrim = prefix.length + r.length - 57
      prefix.dropRight(toTrim) + r
    } else colName
  }
}
