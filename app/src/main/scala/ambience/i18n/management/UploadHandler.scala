/*
 * Handles i18n uploads by splitting each upload into a master document, stored in the I18N
 * collection without its translations field, and one document per translation in I18NTranslations,
 * linked back by a masterId field. Each upload case first writes or replaces the master document
 * and only then writes the translations, so a failed master write leaves the translations
 * untouched. Replacing translations always deletes every document with that masterId before
 * inserting the new list.
 */
package ambience.i18n.management

import ambience.framework.*
import ambience.framework.SafeUploadHandler.*
import cats.implicits.*
import com.alvator.arch.LogMessage.*
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.codex.CodexFilter.*
import io.circe.generic.auto.*
import io.circe.Json
import monix.eval.Task
import org.bson.*
import org.mongodb.scala.bson.*
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

object UploadHandler extends SafeUploadHandler:
  /**
   * Both collection lookups are lazy Tasks, so the lookup runs again each time a method sequences
   * them.
   */
  val cltnT: Task[CodexCollection]            = AdminCollections.codexDB.getCodexCollection("I18N")
  val translationCltnT: Task[CodexCollection] = AdminCollections.codexDB.getCodexCollection("I18NTranslations")

  import I18nManagementModule.*

  /**
   * Decoding failures become a ready error Result through decodingFailed; on success the _id is
   * wrapped as a BsonString alongside the name.
   */
  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
    json
      .as[I18nUploadStructure]
      .left
      .map(decodingFailed("i18n", _))
      .map(dus => ExtractedInfo(BsonString(dus._id), dus.name))

  /**
   * Translations are keyed by the request id, and they are added only after the master insert
   * succeeds.
   */
  override def newAddition(request: Request): Task[Result] =
    import request.*

    val masterDoc                  = newDocument.filterNot(_._1 == "translations")
    val translations: List[Json]   = getTranslations(incomingJson)
    for
      _ <- log.infoT("action = newAddition")
      r <- insert(masterDoc).map(Result(name, Info("Upload added successfully"), _))
      _ <- addTranslations(translations, request.id)
    yield r

  /**
   * Existing translations for the id are swapped for the uploaded list, and the whole sequence
   * runs only if checkConstraints allows it.
   */
  override def replace(nameMatch: IdNameOwner, request: Request): Task[Result] =
    import request.*

    val masterDoc                  = newDocument.filterNot(_._1 == "translations")
    val translations: List[Json]   = getTranslations(incomingJson)
    checkConstraints(nameMatch, request)(for
      _      <- log.infoT("action = replace")
      cltn   <- cltnT
      _      <- cltn.replaceOneT(Eq("_id", id), interceptStore(masterDoc))
      result <- replaceTranslations(translations, request.id)
    yield Result(name, Info("Upload replaced successfully"), Some(id)))

  /**
   * Same steps as replace, but without the checkConstraints guard.
   */
  override def replaceDeleted(request: Request): Task[Result] =
    import request.*

    val masterDoc                  = newDocument.filterNot(_._1 == "translations")
    val translations: List[Json]   = getTranslations(incomingJson)
    for
      _      <- log.infoT("action = replaceDeleted")
      cltn   <- cltnT
      _      <- cltn.replaceOneT(Eq("_id", id), interceptStore(masterDoc))
      result <- replaceTranslations(translations, request.id)
    yield Result(name, Info("Upload added successfully"), Some(id))

  override def idAndNameExistIndependently(
    nameMatch: IdNameOwner,
    request:   Request
  ): Task[Result] =
    import request.*

    val masterDoc                  = newDocument.filterNot(_._1 == "translations")
    val translations: List[Json]   = getTranslations(incomingJson)
    checkConstraints(nameMatch, request) {
      // The master document is stored under a fresh id, and its translations are linked to that
      // same newId.
      val newId = generateNewId()
      for
        _     <- log.infoT(s"action = idAndNameExistIndependently changing to id $newId")
        _     <- deleteName(name)
        id    <- insert(masterDoc.updated("_id" -> newId))
        _     <- addTranslations(translations, newId)
      yield Result(name, Info("Upload replaced with new id"), id)
    }

  override def idExistsWithDifferentName(request: Request): Task[Result] =
    import request.*

    val masterDoc                  = newDocument.filterNot(_._1 == "translations")
    val translations: List[Json]   = getTranslations(incomingJson)
    // The request id is left alone, so both the master copy and its translations use newId.
    val newId                      = generateNewId()
    for
      _     <- log.infoT(s"action = idExistsWithDifferentName changing to id $newId")
      id    <- insert(masterDoc.updated("_id" -> newId))
      _     <- addTranslations(translations, newId)
    yield Result(name, Info("Upload added with new id"), id)

  override def nameExistsWithDifferentId(nameMatch: IdNameOwner, request: Request): Task[Result] =
    import request.*

    val masterDoc                  = newDocument.filterNot(_._1 == "translations")
    val translations: List[Json]   = getTranslations(incomingJson)
    // Captured here because the for below rebinds id to the insert result, while the old
    // translations are keyed by the request id; id.get fails the Task if the insert yields no id.
    val masterId = id
    checkConstraints(nameMatch, request)(for
      _ <- log.infoT("action = nameExistsWithDifferentId")
      _ <- deleteName(name)
      id <- insert(masterDoc)
      _  <- deleteTranslations(masterId)
      _  <- addTranslations(translations, id.get)
    yield Result(name, Info("Upload replaced successfully"), id))

  /**
   * A missing or non-array translations field yields an empty list, so nothing is added.
   */
  def getTranslations(json: Json): List[Json] =
    val hCursor = json.hcursor
    hCursor.downField("translations").as[List[Json]].getOrElse(List.empty)

  def deleteTranslations(masterId: BsonValue): Task[Unit] =
    for
      cltn <- translationCltnT
      result <- cltn.deleteManyT(Eq("masterId", masterId))
    yield ()

  /**
   * Inserts run one after another in list order, and the first failure stops the rest while
   * earlier inserts stay stored.
   */
  def addTranslations(translations: List[Json], masterId: BsonValue): Task[Unit] = translations match
    case Nil => Task.unit
    case head :: tail =>
      for
        empty <- addTranslation(head, masterId)
        empties <- addTranslations(tail, masterId)
      yield empties

  def addTranslation(translation: Json, masterId: BsonValue): Task[Unit] =
    val uuid = java.util.UUID.randomUUID.toString
    // The translation JSON is reparsed into a BSON document, then its _id is set to a random UUID
    // string and masterId is set, overriding any values the upload carried.
    val doc  = Document(translation.noSpaces).updated("_id" -> uuid, "masterId" -> masterId)
    for
      cltn   <- translationCltnT
      result <- cltn.insertOneT(doc)
    yield ()

  /**
   * The delete must come first, or the newly added translations would be removed with the old
   * ones.
   */
  def replaceTranslations(translations: List[Json], masterId: BsonValue): Task[Unit] =
    for
      _ <- deleteTranslations(masterId)
      _ <- addTranslations(translations, masterId)
    yield ()
