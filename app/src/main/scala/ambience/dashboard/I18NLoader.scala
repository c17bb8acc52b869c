/*
 * Merges translations into a page JSON object. It reads the baseI18N and customI18N category
 * names, loads each one for the language, and adds the combined map as i18n.
 */
package ambience.dashboard

import ambience.api.I18NAPI
import ambience.api.I18NAPI.{Category, Language}
import com.alvator.arch.Elixir
import com.alvator.json.JsonLens
import com.alvator.webserver.I18N
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task

// load requested translations and "merge" with the page json
object I18NLoader {

  def run(language: I18N.Language, in: Json): Task[Json] = {
    val base   = BaseI18NLens.getOption(in).getOrElse("")
    val custom = CustomI18NLens.getOption(in).getOrElse("")

    for {
      baseMap   <- load(language, base)
      customMap <- load(language, custom)
    } yield
      // Custom entries win on shared keys, so base {title->A} with custom {title->B} gives
      // {title->B}. Absent names are written back as empty strings.
      in.mapObject(
        _.add("i18n", (baseMap ++ customMap).asJson)
          .add("baseI18N",   Json.fromString(base))
          .add("customI18N", Json.fromString(custom))
      )
  }

  def load(language: I18N.Language, s: String): Task[Map[String, String]] =
    // An empty category skips the API call.
    if (s.isEmpty)
      Task.now(Map.empty)
    else
      api.loadTranslations(Language(language), Category(s)) map (_.values)

  /**
   * Lazy, so the registry lookup waits for the first non-empty category.
   */
  lazy val api: I18NAPI = Elixir.get[I18NAPI]

  val BaseI18NLens   = JsonLens.root.baseI18N.string
  val CustomI18NLens = JsonLens.root.customI18N.string
}
