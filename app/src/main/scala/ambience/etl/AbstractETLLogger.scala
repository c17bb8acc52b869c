/*
 * Turns ETL log events into MongoDB documents. The companion helpers convert a chain position, a
 * message, and an exception with its stack trace into BSON. Each buildDocument overload joins the
 * timing fields, the optional position, the level, the message and the optional exception into one
 * Document, in that field order. Elapsed time is counted from when the logger is constructed.
 */
package ambience
package etl

import com.alvator.arch.Clock
import io.circe.Json
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonDocument, BsonInt32, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

object AbstractETLLogger {

  def position(pos: ETLPosition): Seq[(String, BsonValue)] = {
    import pos._
    Vector("chain" -> BsonString(chainName), "step" -> BsonString(stepName), "stepIdx" -> BsonInt32(stepIdx))
  }

  /**
   * A null message matches only the last case and is stored as the string "null". Json is rendered
   * compactly and then parsed back into a BSON document.
   */
  def formatMsg(msg: AnyRef): BsonValue = msg match {
    case json: Json => BsonDocument(json.noSpaces)
    case st: String => BsonString(st)
    case ob         => BsonString(String.valueOf(ob))
  }

  /**
   * A null exception message is stored as an empty string, while null class, file or method names
   * become "<unknown>" through safeString.
   */
  def formatException(ex: Throwable): BsonValue =
    BsonDocument(
      "type" -> safeString(ex.getClass.getName),
      "message" -> Option(ex.getMessage).getOrElse(""),
      "trace" -> BsonArray.fromIterable(ex.getStackTrace map formatStackTraceElement))

  def formatStackTraceElement(ste: StackTraceElement): BsonValue =
    BsonDocument(
      "file" -> safeString(ste.getFileName),
      "class" -> safeString(ste.getClassName),
      "method" -> safeString(ste.getMethodName),
      "line" -> safeInt(ste.getLineNumber))

  def safeString(s: String): BsonString = BsonString(Option(s).getOrElse("<unknown>"))
  def safeInt(i: Int): BsonInt32        = BsonInt32(Option(i).getOrElse(-1))
}

abstract class AbstractETLLogger(clock: Clock) extends ETLLogger {
  import AbstractETLLogger._

  def buildDocument(level: String, message: AnyRef): Document = Document(
    timings() ++
      Vector("level" -> BsonString(level), "message" -> formatMsg(message))
  )

  def buildDocument(level: String, message: AnyRef, ex: Throwable): Document = Document(
    timings() ++
      Vector("level" -> BsonString(level), "message" -> formatMsg(message), "exception" -> formatException(ex))
  )

  def buildDocument(level: String, pos: ETLPosition, message: AnyRef): Document = Document(
    timings() ++ position(pos) ++
      Vector("level" -> BsonString(level), "message" -> formatMsg(message))
  )

  def buildDocument(level: String, pos: ETLPosition, message: AnyRef, ex: Throwable): Document = Document(
    timings() ++ position(pos) ++
      Vector("level" -> BsonString(level), "message" -> formatMsg(message), "exception" -> formatException(ex))
  )

  /**
   * Captured once at construction, so every later elapsedSecs value is relative to it.
   */
  val startTime: Long      = clock.now
  /**
   * The clock is read twice, so ts and elapsedSecs come from separate readings. Elapsed
   * milliseconds are truncated to whole seconds, so 2999 ms gives 2.
   */
  def timings(): Seq[(String, BsonValue)] = Vector(
      // timestamp stored as date/time, elapsed seconds as int32
      "ts" -> BsonDateTime(clock.now),
      "elapsedSecs" -> BsonInt32(((clock.now - startTime) / 1000).toInt)
  )
}
