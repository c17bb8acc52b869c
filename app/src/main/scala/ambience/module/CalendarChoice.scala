package ambience.module

import ambience.CalendarHelper
import com.alvator.webserver.I18N

/** The calendar for a language: Thai ("th", "th-TH") uses the Buddhist era, the others Gregorian. */
object CalendarChoice {
  val Default: String = CalendarHelper.Gregorian

  def getCalendar(language: I18N.Language): String =
    if (language.value.trim.toLowerCase.split("[-_]").headOption.contains("th")) CalendarHelper.Buddhist
    else Default
}
