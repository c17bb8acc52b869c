/*
 * Merges translations from a base category and a custom category, fetched through the I18NAPI
 * service for the request language, into one I18N lookup in which custom keys override base keys.
 */
package ambience
package form.designer

import ambience.api.I18NAPI
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.webserver.I18N.{Language => WebLanguage}

object I18NIntegration extends LoggingHelper2 {

  import monix.eval.Task

  final case class I18N(lookup: Map[String, String])

  /**
   * Resolved from Elixir on first access, not when the object initialises.
   */
  lazy val api: I18NAPI = Elixir.get[I18NAPI]

  def loadI18N(acceptLanguage: WebLanguage, baseI18N: String, customI18N: String): Task[I18N] = {
    val lang = I18NAPI.Language(acceptLanguage)
    for {
      base   <- load(lang, baseI18N)
      // Runs only after the base load succeeds; a failure in either fails the whole Task.
      custom <- load(lang, customI18N)
      _      <- Task(log.info(s"Loaded ${base.size} + ${custom.size} i18n keys for $acceptLanguage"))
    } yield I18N(base ++ custom - "") // custom keys override base ones; the empty key is dropped
  }

  def load(lang: I18NAPI.Language, name: String): Task[Map[String, String]] =
    // Blank or whitespace-only names skip the service call and contribute no keys.
    if (name.trim.isEmpty) Task.now(Map.empty)
    else api.loadTranslations(lang, I18NAPI.Category(name)).map(_.values)
}
