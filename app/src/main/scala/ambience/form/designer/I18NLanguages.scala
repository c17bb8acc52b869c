/*
 * Collects the locales DateFormat supports into tag-to-name pairs and builds, once when the object
 * initializes, a JSON array of them sorted by display name.
 */
package ambience
package form
package designer

import io.circe._

import com.alvator.arch.LoggingHelper

import java.text.DateFormat
import java.util.Locale

import scala.math.Ordering.Implicits._

object I18NLanguages extends LoggingHelper {
   val locales: List[Locale] = DateFormat.getAvailableLocales.sortBy(_.getDisplayLanguage).toList

   val localeMap: Map[String, String] = (for {
      l <- locales
   } yield l.toLanguageTag -> l.getDisplayName).filterNot(_ match {
      case ("", _) => true
      case (_, "") => true
      case _ => false
   }).toMap

   val availableLanguages: Json = {
      val all = localeMap.toList.sortBy(_._2) map {
         (kv: (String, String)) => Json.obj(
            "languageCode" -> Json.fromString(kv._1),
            "languageName" -> Json.fromString(kv._2)
         )
      }
      log.info(s"${all.size} languages available")
      Json fromValues all
   }
}
