/*
 * Builds per-language lookup tables for OCR field validators and reads which language applies to
 * content. `lookups` takes the holder from the instance and calls `doLookups`. That gathers each
 * field's lookup mappings into one object, picks languages by the holder's mode, and runs
 * `substituteI18N` once per language. It then stores the language-keyed result under
 * `elxI18nContent.lookups` in the state.
 */
package ambience
package ocr

import module.UserDB
import ocr.ETLRunner.{substituteI18N, Context as ETLContext}
import ocr.validation.LookupValidator.Lookup
import ocr.validation.{FieldValidationHolder, LookupValidatorHolder}

import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{Add, Default, JsonPath}
import com.alvator.webserver.I18N.Language
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task

import java.util.Locale

object I18NContentHelper extends LoggingHelper2:
  import ocr.Lenses.{ImageId as _, PageIdx as _, UploadId as _, I18NLanguage as _, *}

  /**
   * The state comes back unchanged when the instance has no holder, the holder is in none mode, or
   * `doLookups` yields None.
   */
  def lookups(user: UserDB.User, lang: Language, instance: Json, state: Json): Task[Json] =
    getHolderFromInstance(instance) match
      case Some(holder) if !holder.isNoneMode =>
        doLookups(user, lang, holder, state).map:
          case Some(json) => augmentI18nContentLookups(state, json)
          case None => state
      case _ => Task.now(state)

  /**
   * Yields an object keyed by language value, each holding the substituted field-id-to-mappings
   * object.
   */
  def doLookups(user: UserDB.User, lang: Language, holder: I18NContentHolder, state: Json): Task[Option[Json]] =
    val languages = getLanguages(lang, holder, state)
    val fieldsJson = Json.obj(
      getFieldLookupMappings(state).map((fieldId, m) => fieldId.value -> m.asJson) *
    )
    holder.category match
      case Some(cat) =>
        // Each language gets its own copy of the same fields object, tagged with that language.
        val tasks = languages.map(substituteLookupMappings(user, cat, _, fieldsJson))
        Task.sequence(tasks).map: res =>
          val (l, r) = res.partitionMap(identity)
          // One failed language discards the whole result; every error is logged and None is
          // returned.
          if l.isEmpty then Some(Json.obj(r *))
          else
            l.foreach(log.error(_))
            None
      case None =>
        log.warn("no category found")
        Task.now(None)

  /**
   * Dynamic mode uses the second element of each supported-language pair. Fixed mode uses the
   * holder language followed by the field locales. Default mode uses the caller's language, and
   * any other mode gives an empty list.
   */
  def getLanguages(lang: Language, holder: I18NContentHolder, state: Json): List[Language] =
    (
      if holder.isDynamicMode then holder.supportedLanguages.map(l => Language(l._2))
      else if holder.isFixedMode then
        holder.language.map(l => Language(l.value)).toList ++ getFieldLocales(state).map(Language(_))
      else if holder.isDefaultMode then List(lang)
      else Nil
    ).distinct.filterNot(_.value.trim.isEmpty)

  def substituteLookupMappings(
    user: UserDB.User,
    category: I18NCategory,
    lang: Language,
    fieldsJson: Json,
  ): Task[Either[String, (String, Json)]] =
    val json = augmentI18N(fieldsJson, category, lang)
    substituteI18N(ETLContext("internationalise-ocr-definition", user, json))
      .map:
        case Left(value) => Left(value)
        case Right(json) =>
          // drop the category/language markers added by augmentI18N
          Right(
            lang.value -> json.asObject.map(_.remove("i18nCategory").remove("i18nLanguage").toJson).getOrElse(json)
          )

  /**
   * A field is skipped when it has no id or no validator, or when its lookup mappings are empty.
   */
  def getFieldLookupMappings(state: Json): List[(FieldId, List[Lookup])] =
    FieldsArrLens
      .getOption(state)
      .getOrElse(Vector.empty)
      .flatMap: j =>
        val fieldIdOpt = FieldId.getOption(j)
        fieldIdOpt.flatMap: fieldId =>
          FieldValidationHolder(j).validator
            .map(LookupValidatorHolder(_))
            .flatMap: lookup =>
              Option.when(lookup.mappings.nonEmpty)(lookup.mappings).map(mappings => fieldId -> mappings)
      .toList

  def getFieldLocales(state: Json): Set[String] =
    FieldsArrLens.getOption(state).getOrElse(Vector.empty).flatMap(FieldLocale.getOption).toSet

  def augmentI18N(json: Json, cat: I18NCategory, lang: Language): Json =
    val l = Default(None, "i18nCategory", Json.fromString(cat.value)) :: Default(
      None,
      "i18nLanguage",
      Json.fromString(lang.value),
    ) :: Nil
    JsonProcessor.run(l)(json)

  def augmentI18nContentLookups(state: Json, json: Json): Json =
    JsonProcessor.run(Add(Some(JsonPath("elxI18nContent")), "lookups", json))(state)

  def getHolderFromInstance(instance: Json): Option[I18NContentHolder] =
    ElxPublic.getOption(instance).map(I18NContentHolder(_))

  def getHolderFromState(json: Json): I18NContentHolder = I18NContentHolder(json)

  def getLanguage(
    locale: Locale,
    holder: I18NContentHolder,
    fieldLang: Option[I18NLanguage],
    i18nContentLang: Option[I18NLanguage],
  ): Option[I18NLanguage] =
    // The locale's language tag is used, e.g. Locale.US gives "en-US".
    val localLang = I18NLanguage(locale.toLanguageTag)
    holder.mode match
      case "Default" => Some(localLang)
      // The content language is tried first, then the field language, then the holder language.
      case "Dynamic" => i18nContentLang.orElse(fieldLang.orElse(holder.language))
      case "None" => None
      // The field language takes precedence over the holder language.
      case "Fixed" => fieldLang.orElse(holder.language)
