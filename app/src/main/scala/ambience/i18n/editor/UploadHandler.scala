/*
 * Imports an uploaded i18n file, JSON or .properties, into a temporary collection under a fresh
 * random tempId, as either a master key/value set or per-language translations. handleUpload
 * decodes the bytes and dispatches on format and isMaster to one of four do* methods. Each decodes
 * into a companion case class, turns every key/value map into a list of {key, value} objects and
 * stores Documents through addImportMaster or addImportTranslation(s). It then answers with
 * buildJsonResponse. Decode failures are logged and come back as a Left message inside a
 * successful Task, not as a failed Task.
 */
package ambience.i18n.editor

import ambience.i18n.common.Language
import ambience.form.designer.I18NLanguages
import ambience.i18n.editor.UploadHandler.*
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity.*
import io.circe.*
import io.circe.Decoder.*
import io.circe.generic.auto.*
import io.circe.parser.*
import io.circe.syntax.*
import monix.eval.Task
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.UUID

/**
 * Shapes that circe decodes from uploaded JSON or from the JSON that tryResourceBundle produces.
 */
object UploadHandler:

  final case class MasterUploadStructure(name: String, master: Map[String, String] = Map())

  final case class MasterStructure(master: Map[String, String] = Map())

  final case class TranslationUploadStructure(translations: List[TranslationStructure])

  /**
   * Of these fields, only languageCode, languageName and translation are copied into stored
   * documents; _id and masterId are decoded but never read here.
   */
  final case class TranslationStructure(
    _id:          String = "",
    masterId:     String = "",
    languageCode: String = "",
    languageName: String = "",
    translation:  Map[String, String] = Map(),
  )

  final case class TranslationsStructure(translation: Map[String, String] = Map())

class UploadHandler(module: I18nEditorModule) extends LoggingHelper2:

  def handleUpload(
    user:     User,
    format:   String,
    bytes:    Array[Byte],
    filename: String,
    isMaster: Boolean,
  ): Task[Either[String, Json]] = {
    // The bytes are read as UTF-8 whatever the format.
    val str = String(bytes, UTF_8)
    // The match is exact and includes the leading dot, so "json" or ".JSON" falls through to
    // "Unsupported format".
    format match
      case ".json" =>
        if isMaster then doJsonMaster(user, str, isMaster)
        else doJsonTranslations(user, str, isMaster)
      case ".properties" =>
        if isMaster then doResourceBundleMaster(user, str, filename, isMaster)
        else doResourceBundleTranslations(user, str, filename, isMaster)
      case _ => Task.now(Left("Unsupported format"))
  }

  def doJsonMaster(user: User, str: String, isMaster: Boolean): Task[Either[String, Json]] =
    parse(str) match
      case Right(masterJson) =>
        // The master shape is tried first; if that decode fails, the same JSON is tried as a
        // translation upload and its first entry becomes the master.
        masterJson.as[MasterUploadStructure] match
          case Right(fus) =>
            val uuid = UUID.randomUUID().toString
            val doc  =
              // The map is stored as a list, e.g. Map("a" -> "b") becomes
              // [{"key":"a","value":"b"}]; owner is set to the same uuid as tempId.
              Document(
                Json
                  .obj(
                    "tempId" -> Json.fromString(uuid),
                    "name"   -> Json.fromString(fus.name),
                    "owner"  -> Json.fromString(uuid),
                    "master" -> fus.master.map(x => Map("key" -> x._1, "value" -> x._2)).asJson,
                  )
                  .noSpaces
              )
            addImportMaster(user, doc, uuid)
              .flatMap(_ => buildJsonResponse(uuid, isMaster).map(Right(_)))

          case Left(_) => {
            masterJson.as[TranslationUploadStructure] match
              case Right(fus) =>
                val uuid        = UUID.randomUUID().toString
                // Only the first translation is used. An empty list gives a default
                // TranslationStructure, so a master with an empty name and no entries is stored.
                val translation = fus.translations.headOption.getOrElse(TranslationStructure())

                val doc = Document(
                  Json
                    .obj(
                      "tempId" -> Json.fromString(uuid),
                      "name"   -> Json.fromString(""),
                      "owner"  -> Json.fromString(uuid),
                      "master" -> translation.translation.map(x => Map("key" -> x._1, "value" -> x._2)).asJson,
                    )
                    .noSpaces
                )
                addImportMaster(user, doc, uuid)
                  .flatMap(_ => buildJsonResponse(uuid, isMaster).map(Right(_)))

              // Only this second decode error is logged; the error from the master decode attempt
              // is dropped.
              case Left(err1) =>
                log.error(s"Cannot decode uploaded file as json: $err1")
                Task.now(Left("Decode json failed"))
          }

      case Left(err) =>
        log.error(s"Cannot decode uploaded file as json: $err")
        Task.now(Left("Decode json failed"))

  def doJsonTranslations(user: User, str: String, isMaster: Boolean): Task[Either[String, Json]] =
    parse(str) match
      case Right(translationJson) =>
        translationJson.as[TranslationUploadStructure] match
          case Right(fus) =>
            // Example: codes ["en","xx","fr"] where localeMap holds en and fr give two valid
            // languages and an invalidCodesTotal of 1. A repeated "en","en" also counts 1, because
            // validLanguages holds each matched locale once.
            val languageList      = fus.translations.map(_.languageCode)
            val validLanguages    = filterValidLanguageCodes(languageList)
            val invalidCodesTotal = languageList.length - validLanguages.length
            val uuid              = UUID.randomUUID().toString
            // A Document is built for every entry, including ones with invalid codes;
            // addImportTranslation filters them at insert time. All of them share one tempId.
            val seqDoc            =
              fus
                .translations
                .map(t =>
                  Document(
                    Json
                      .obj(
                        "tempId"       -> Json.fromString(uuid),
                        "languageCode" -> Json.fromString(t.languageCode),
                        "languageName" -> Json.fromString(t.languageName),
                        "translation"  -> t.translation.map(x => Map("key" -> x._1, "value" -> x._2)).asJson,
                      )
                      .noSpaces
                  )
                )
            // The response is built only after every insert has finished.
            addImportTranslations(user, validLanguages, seqDoc, uuid)
              .flatMap(_ =>
                buildJsonResponse(uuid, isMaster, invalidCodesTotal, validLanguages)
                  .map(Right(_))
              )

          case Left(err) =>
            log.error(s"Cannot decode uploaded file as upload: $err")
            Task.now(Left("Decode upload failed"))

      case Left(err) =>
        log.error(s"Cannot decode uploaded file as json: $err")
        Task.now(Left("Decode json failed"))

  def doResourceBundleMaster(
    user:     User,
    str:      String,
    filename: String,
    isMaster: Boolean,
  ): Task[Either[String, Json]] = {
    import ResourceBundleHandler.tryResourceBundle

    // tryResourceBundle is given isMaster, and its result must carry a "master" object to decode
    // as MasterStructure.
    val json = tryResourceBundle(str, isMaster)
    json.as[MasterStructure] match
      case Right(fus) =>
        // "labels_en.properties" gives "labels", but a filename without "_" is kept whole, e.g.
        // "labels.properties".
        val name = getMasterNameFromFilename(filename)
        val uuid = UUID.randomUUID().toString

        val doc = Document(
          Json
            .obj(
              "tempId" -> Json.fromString(uuid),
              "owner"  -> Json.fromString(uuid),
              "name"   -> Json.fromString(name),
              "master" -> fus.master.map(x => Map("key" -> x._1, "value" -> x._2)).asJson,
            )
            .noSpaces
        )
        addImportMaster(user, doc, uuid)
          .flatMap(_ =>
            buildJsonResponse(uuid, isMaster)
              .map(jsonResult => Right(jsonResult))
          )

      case Left(err) =>
        log.error(s"Cannot decode uploaded file as resource bundle: $err")
        Task.now(Left("Decode resource bundle failed"))
  }

  def doResourceBundleTranslations(
    user:     User,
    str:      String,
    filename: String,
    isMaster: Boolean,
  ): Task[Either[String, Json]] = {
    import ResourceBundleHandler.tryResourceBundle

    val json = tryResourceBundle(str, isMaster)
    json.as[TranslationsStructure] match
      case Right(fus) =>
        val languageCode = getCodeFromFilename(filename)
        val languages    = List(languageCode)

        if languages.nonEmpty then
          val validLanguages    = filterValidLanguageCodes(languages)
          // If the filename code is unknown, validLanguages is empty and Language() fills the
          // document. addImportTranslation then writes nothing, and the response reports one
          // invalid code with no languages. A known code takes its stored name from the matched
          // Language, not from the file.
          val language          = validLanguages.headOption.getOrElse(Language())
          val invalidCodesTotal = languages.length - validLanguages.length
          val uuid              = UUID.randomUUID().toString

          val seqDoc = Document(
            Json
              .obj(
                "tempId"       -> Json.fromString(uuid),
                "languageCode" -> Json.fromString(language.languageCode),
                "languageName" -> Json.fromString(language.languageName),
                "translation"  -> fus.translation.map(x => Map("key" -> x._1, "value" -> x._2)).asJson,
              )
              .noSpaces
          )
          addImportTranslation(user, validLanguages, seqDoc, uuid)
            .flatMap(_ =>
              buildJsonResponse(uuid, isMaster, invalidCodesTotal, validLanguages)
                .map(jsonResult => Right(jsonResult))
            )
        else
          log.error("Invalid language code")
          Task.now(Left("Failed to get language code from filename"))

      case Left(err) =>
        log.error(s"Cannot decode uploaded file as resource bundle: $err")
        Task.now(Left("Decode resource bundle failed"))
  }

  def addImportTranslations(
    user:            User,
    languageCodes:   List[Language],
    translations:    List[Document],
    tempId:          String,
  ): Task[Unit] =
    // The inserts run one after another in list order, each starting only after the previous one
    // completes.
    translations match
      case Nil => Task.unit
      case head :: tail =>
        addImportTranslation(user, languageCodes, head, tempId)
          .flatMap(_ => addImportTranslations(user, languageCodes, tail, tempId))

  def addImportTranslation(
    user:          User,
    languageCodes: List[Language],
    translation:   Document,
    tempId:        String,
  ): Task[Unit] = {
    // A document with no languageCode field gets "", which matches only a Language whose code is
    // also "".
    val languageCode = translation.get[BsonString]("languageCode").map(_.getValue()).getOrElse("")

    val uuid               = UUID.randomUUID().toString
    // Each document gets its own random _id and the shared tempId, replacing any values already
    // set for those keys. The collection is also chosen by tempId.
    val doc: Document = translation.updated("_id" -> uuid, "tempId" -> tempId)
    // The insert depends on whether this document's code is among the valid languages. When no
    // uploaded code is valid, nothing is written, but the caller still gets a
    // response with the tempId.
    if languageCodes.exists(_.languageCode == languageCode) then
      ActionHandler.getTempI18nCollection(tempId).insertOneT(doc).void
    else Task.now(())
  }

  def addImportMaster(
    user:   User,
    master: Document,
    tempId: String,
  ): Task[Unit] = {
    val uuid               = UUID.randomUUID().toString
    // The master document is keyed the same way as translations: a new random _id and the shared
    // tempId, written to the collection for that tempId.
    val doc: Document = master.updated("_id" -> uuid, "tempId" -> tempId)
    ActionHandler.getTempI18nCollection(tempId).insertOneT(doc).void
  }

  /**
   * Matching is exact and case-sensitive against localeMap keys. The result follows localeMap's
   * iteration order, not the upload order.
   */
  def filterValidLanguageCodes(uploadedLanguages: List[String]): List[Language] =
    I18NLanguages
      .localeMap
      .filter(x => uploadedLanguages.contains(x._1))
      .map(Language(_, _))
      .toList

  def buildJsonResponse(
    tempId:         String,
    isMaster:       Boolean,
    invalidCode:    Int = 0,
    validLanguages: List[Language] = List.empty,
  ): Task[Json] =
    // Task(...) defers building the JSON until the Task runs.
    Task(
      Json.obj(
        "tempId"                  -> Json.fromString(tempId),
        "invalidTranslationTotal" -> Json.fromInt(invalidCode),
        "importedLanguages"       -> validLanguages.asJson,
        "isMaster"                -> Json.fromBoolean(isMaster),
      )
    )

  def getCodeFromFilename(filename: String): String =
    // drops the ".properties" suffix from the part after the first "_"
    val rawCode = filename.substring(filename.indexOf("_") + 1).dropRight(11)
    // "labels_en_US.properties" yields "en_US" and then "en-US", while "labels_fr.properties"
    // yields "fr". Three or more parts, such as "de_CH_x", are returned unchanged. With no "_",
    // indexOf gives -1, so the whole filename minus its last 11 characters is used.
    rawCode.split("_") match
      case Array(language, variant) => s"${language}-${variant}"
      case _                        => rawCode

  /**
   * An empty filename splits to Array(""), so it returns "".
   */
  def getMasterNameFromFilename(filename: String): String = filename.split("_").headOption.getOrElse("")
