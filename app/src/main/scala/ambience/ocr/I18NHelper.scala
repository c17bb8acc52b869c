/*
 * Translates OCR form state between languages using translation tables fetched through the lazily
 * resolved I18NAPI. loadLookup gives key-to-text maps, and loadReverseLookup inverts them so
 * recognised text can be turned back into a key. i18nOCRValues rewrites lookup-typed fields with
 * translated text, and convertDate shifts Thai-calendar years. collectCorrectValues pulls each
 * field's id and value, or its key. augmentI18N copies title, category, language and content
 * settings from an instance into the state.
 */
package ambience
package ocr

import ambience.api.I18NAPI
import ambience.api.I18NAPI._
import ambience.ocr.validation.DMY
import ambience.module.UserDB.User
import ambience.ocr.ETLRunner._
import Lenses.{ImageId => _, PageIdx => _, UploadId => _, I18NLanguage => _, _}
import ambience.ocr.validation.{FieldValidationHolder, LookupValidatorHolder}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.Default
import com.alvator.webserver.I18N
import io.circe.Json
import monix.eval.Task

import scala.util.Try

object I18NHelper extends LoggingHelper2 {

  /**
   * Resolved from Elixir on first use, so nothing is looked up until a translation is requested.
   */
  lazy val api: I18NAPI = Elixir.get[I18NAPI]

  def findI18nKey(language: Language, category: Category, value: String): Task[Option[String]] = {
    // The value is normalised with fixChars before the search, but the keys of the reverse map are
    // not.
    val v = fixChars(value)
    loadReverseLookup(language, category).map(_.map.get(v))
  }

  def fixChars(str: String): String = str.replace("\u0e4d\u0e32", "\u0e33")

  def loadReverseLookup(language: Language, category: Category): Task[I18NReverseLookup] = {
    loadLookup(language, category).map { lu =>
      // Sorting by text and keeping one entry per text makes the inversion keep only one key when
      // several keys share a text. For example, {a->X, b->X, c->Y} becomes {X->a or X->b, Y->c},
      // depending on which key comes first in the map's order.
      I18NReverseLookup(lu.map.toList.sortBy(_._2).distinctBy(_._2).map { case (k, v) => v -> k }.toMap)
    }
  }

  def loadLookup(language: Language, category: Category): Task[I18NLookup] = {
    api.loadTranslations(language, category).map(result => I18NLookup(result.values))
  }

  def findI18nValue(language: Language, category: Category, key: String): Task[Option[String]] = {
    api.loadTranslations(language, category).map(result => result.values.get(key))
  }

  final case class I18NLookup(map: Map[String, String])

  final case class I18NReverseLookup(map: Map[String, String])

  def i18nOCRDefinition(user: User, instance: Json, state: Json): Task[Either[String, Json]] =
    // Yields Right(state) unchanged when the instance has no category or only whitespace.
    ElxPublicI18NCategory
      .getOption(instance)
      .map(_.trim)
      // do not perform translation if category is empty
      .filter(_.nonEmpty)
      .map(_ => substituteI18N(Context("internationalise-ocr-definition", user, state)))
      .getOrElse(Task.now(Right(state)))

  def i18nOCRValues(state: Json): Task[Json] = {

    val holder = I18NContentHolder(state)

    // A missing language becomes the empty string, which is still passed to loadLookup.
    val lang = holder.language.map(_.value).getOrElse("")

    val category: Option[I18NCategory] = holder.category

    category match {
      case Some(cat) =>
        val fields: Vector[Json] = FieldsArrLens.getOption(state).getOrElse(Vector.empty)

        // The first field that carries a locale decides the source language. If no field carries
        // one, the state is returned untouched.
        getLanguageFromFields(fields) match {
          // do not perform translation if language from ocr-definition is same as translated language from elxI18nContent
          case Some(fieldLang) if fieldLang.value.equals(lang) => Task.now(state)
          case Some(_)                                         =>
            loadLookup(Language(lang), Category(cat.value)).map { lu =>
              // Each field is replaced in order, so the array keeps its length and positions.
              val arr = fields.map(handleField(lu, _))
              FieldsArrLens.modify(_ => arr)(state)
            }
          case _                                               => Task.now(state)
        }
      case None      => Task.now(state)
    }
  }

  // funtion to handle I18N of each field
  def handleField(lu: I18NLookup, fieldJson: Json): Json =
    FieldType.getOption(fieldJson) match {
      case Some("date")   => fieldJson
      // For a field with key k, the table's text for k replaces both values. If k or its text is
      // missing, the field is kept as it is.
      case Some("lookup") =>
        // just take key value to i18N lookup
        I18NKey
          .getOption(fieldJson)
          .flatMap(key => lu.map.get(key).map(i18nValue => i18NValues(i18nValue, fieldJson)))
          .getOrElse(fieldJson)

      case _              =>
        fieldJson
    }

  /**
   * Yields None when the field lacks an ID or a type. When key mode is on and the type is not
   * ignored, it uses the I18N key, or "" if there is none. Otherwise it uses the corrected value,
   * then the OCR value, then "".
   */
  private def idValue(useI18nKeyAsValue: Boolean, ignoreForI18N: List[String])(json: Json): Option[CorrectValueInfo] =
    for {
      fs    <- ID.getOption(json)
      ftype <- FieldType.getOption(json)
      us    <- Some(if (useI18nKeyAsValue && !ignoreForI18N.contains(ftype)) {
                  I18NKey.getOption(json).getOrElse("")
                } else {
                  CorrectValue.getOption(json).orElse(OCRValue.getOption(json)).getOrElse("")
                })
    } yield CorrectValueInfo(fs, us)

  def collectCorrectValues(state: Json): List[CorrectValueInfo] = {
    val ignoreForI18N                           = List("decimal", "integer", "date")
    val fields: Vector[Json]                    = FieldsArrLens.getOption(state).getOrElse(Vector.empty)
    // A missing mode counts as "None", so keys are used only when a mode other than "None" is set.
    val useI18nKeyAsValue: Boolean              = I18NContentMode.getOption(state).getOrElse("None") != "None"
    val convert: Json => Option[CorrectValueInfo] = idValue(useI18nKeyAsValue, ignoreForI18N)
    fields.flatMap(convert).toList
  }

  // just change the state of format of correctValue
  def convertDate(fromLang: I18N.Language, toLang: I18N.Language, fieldJson: Json): Json = {

    // Only language codes starting with "th" count as Thai, so any other pair is returned
    // unchanged.
    val fromThai = fromLang.value.startsWith("th")
    val toThai   = toLang.value.startsWith("th")

    if (!fromThai && !toThai) {
      // no conversion necessary
      fieldJson
    } else
      CorrectValue
        .modify { v =>
          dateFromString(v).map { dmy =>
            // The Buddhist offset is subtracted when the source is Thai and added otherwise. A
            // value that does not parse as a date stays as it was.
            val year = if (fromThai) dmy.year - CalendarHelper.BuddhistOffset else dmy.year + CalendarHelper.BuddhistOffset

            DMY.toString(dmy.copy(year = year))
          }.getOrElse(v)
        }(fieldJson)
  }

  def dateFromString(s: String): Option[DMY] = s match {
    case DMY.YYYYMMDD(y, m, d) =>
      for {
        year  <- Try(y.toInt).toOption
        // Only one leading zero is stripped, so "07" becomes 7. Any part that is not numeric makes
        // the result None.
        month <- Try(m.stripPrefix("0").toInt).toOption
        day   <- Try(d.stripPrefix("0").toInt).toOption
      } yield DMY(day, month, year)

    case _ => None
  }

  def getLanguageFromFields(fields: Vector[Json]): Option[I18N.Language] =
    fields
      .flatMap(Locale.getOption)
      .headOption
      .map(I18N.Language(_))

  def i18NLookupValue(i18nKeyValue: String, json: Json): Option[String] = {
    lazy val fh = FieldValidationHolder(json)
    fh.validator
      .map(LookupValidatorHolder(_).mappings)
      .flatMap { ms =>
        val list: List[(String, List[String])] = ms.map { m =>
          val allMappingValue: List[String] = m.value :: Nil ++ m.keys
          m.value -> allMappingValue
        }

        // Returns the value of the first mapping whose own value or any of its keys equals the
        // argument. It is None without a validator or a match.
        list.find { case (_, allMappingValue) => allMappingValue.contains(i18nKeyValue) }.map { case (v, _) => v }
      }
  }

  def i18NValues(value: String, json: Json): Json =
    // Empty values stay empty. For example, OCR "" and correct "abc" with value "xyz" give OCR ""
    // and correct "xyz".
    OCRValue.modify(v => if (v.nonEmpty) value else v)(CorrectValue.modify(v => if (v.nonEmpty) value else v)(json))

  def augmentI18N(instance: Json, state: Json, lang: I18N.Language): Json = {
    // A missing title becomes "", the category is trimmed, and missing content falls back to
    // I18NContentHolder.defaultJSON.
    val augmenters: List[Default] = List(
      Default(None, "title", Json.fromString(ElxPublicTitle.getOption(instance).getOrElse(""))),
      Default(
        None,
        "i18nCategory",
        Json.fromString(ElxPublicI18NCategory.getOption(instance).map(_.trim).getOrElse(""))
      ),
      Default(None, "i18nLanguage", Json.fromString(lang.value)),
      Default(
        None,
        "elxI18nContent",
        ElxPublicI18NContent.getOption(instance).getOrElse(I18NContentHolder.defaultJSON)
      )
    )

    JsonProcessor.run(augmenters, state)
  }
}
