package ambience.api

import com.alvator.webserver.I18N
import monix.eval.Task

/** Translations of i18n categories, most specific language code last ("en", "en-GB"). Registered by the i18n module. */
trait I18NAPI {
  def loadTranslations(language: I18NAPI.Language, category: I18NAPI.Category): Task[I18NAPI.Result]
}

object I18NAPI {
  /** A language code such as "en-GB". */
  type Language = String

  object Language {
    def apply(code: String): Language = code
    def apply(language: I18N.Language): Language = language.value
  }

  /** The name of an i18n category. */
  type Category = String

  object Category {
    def apply(name: String): Category = name
  }

  /** The translations of a category by key; valid until `expiry` (epoch millis). */
  final case class Result(language: Language, category: Category, values: Map[String, String], expiry: Long)
}
