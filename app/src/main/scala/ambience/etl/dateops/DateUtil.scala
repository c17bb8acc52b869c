package ambience.etl.dateops

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import scala.util.Try

import ambience.bson.BsonETL
import ambience.etl.ETLRecord
import ambience.panel.Panel.SelectChoice
import io.circe.Json
import org.mongodb.scala.bson.{BsonString, BsonValue}

/** Dates are held in records as ISO text (yyyy-MM-dd). */
object DateUtil {

  val df: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

  def maybeParse(text: String): Option[LocalDate] =
    Try(LocalDate.parse(text.trim, df)).toOption

  /** The date a string field holds; None when it is missing, not a string, or not an ISO date. */
  def fromDoc(doc: ETLRecord, field: String): Option[LocalDate] =
    BsonETL.get(doc, field) match {
      case Some(s: BsonString) => maybeParse(s.getValue)
      case _                   => None
    }

  def toBson(date: LocalDate): BsonValue = BsonString(df.format(date))

  /** A blank tag is the platform's default locale. */
  def getLocale(tag: String): Locale =
    if (tag.trim.isEmpty) Locale.getDefault else Locale.forLanguageTag(tag.trim)

  /** The default (blank) first, then the JVM's locales by tag. */
  lazy val localeChoices: List[SelectChoice] =
    SelectChoice("Default", Json.fromString("")) ::
      Locale.getAvailableLocales.toList.map(_.toLanguageTag).filter(t => t.nonEmpty && t != "und").distinct.sorted
        .map(t => SelectChoice(t, Json.fromString(t)))
}
