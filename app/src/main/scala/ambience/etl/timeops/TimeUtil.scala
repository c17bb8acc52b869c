package ambience.etl.timeops

import java.time.LocalTime
import java.time.format.DateTimeFormatter

import scala.util.Try

import ambience.bson.BsonETL
import ambience.etl.ETLRecord
import org.mongodb.scala.bson.{BsonString, BsonValue}

/** Times of day are held in records as ISO text (HH:mm:ss). */
object TimeUtil {

  val df: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_TIME

  def maybeParse(text: String): Option[LocalTime] =
    Try(LocalTime.parse(text.trim, df)).toOption

  /** The time a string field holds; None when it is missing, not a string, or not an ISO time. */
  def fromDoc(doc: ETLRecord, field: String): Option[LocalTime] =
    BsonETL.get(doc, field) match {
      case Some(s: BsonString) => maybeParse(s.getValue)
      case _                   => None
    }

  def toBson(time: LocalTime): BsonValue = BsonString(df.format(time))
}
