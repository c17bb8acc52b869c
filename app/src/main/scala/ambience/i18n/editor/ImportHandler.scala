/*
 * Imports a staged i18n document into either a master or its translations. The request body
 * decodes to an ImportSetting; its isMaster flag picks the master flow or the translation flow.
 * Each flow reads the current data and the staged data keyed by tempId, and merges them according
 * to the importOption and mergeOption settings. It then replaces the stored documents by deleting
 * each one before inserting its replacement, and finally updates the master's last-modified time.
 * All steps run in order inside Task, so a failure at any step skips the steps after it.
 */
package ambience.i18n.editor

import java.util.UUID

import ambience.i18n.common.{ ImportSetting, MasterInfo, TranslationInfo }
import ambience.i18n.editor.ActionHandler._
import ambience.i18n.editor.DocLoader.{ buildMasterInfo, buildTranslationInfo }
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import com.alvator.gravity.{ Gravity, GravityResponse }
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters

object ImportHandler {

  /**
   * Task result that either carries a LogMessage on the left or a value on the right.
   */
  type TELM[T] = Task[Either[LogMessage, T]]

  def postImportSetting(user: User): Gravity.Handler =
    req => {
      // Routes by isMaster; asResponse turns either flow's Either into the HTTP reply.
      val function: ImportSetting => Task[GravityResponse] = t =>
        if (t.isMaster) doImportMaster(user, t).map(r => asResponse(r))
        else doImportTranslations(user, t).map(r => asResponse(r))
      decode[ImportSetting]("ImportSetting", req)(function)
    }

  /**
   * Yields Right once every step succeeds; a failure in any step surfaces as a failed Task rather
   * than a Left.
   */
  def doImportMaster(user: User, is: ImportSetting): TELM[Unit] =
    for {
      currentMaster <- getMaster(user, is.masterId)
      doc           <- getImportMaster(user, is.tempId, is.masterId)
      newDoc        <- doMergeMaster(currentMaster, doc, is)
      _             <- addImportMaster(user, newDoc, is)
      _             <- updateMasterLastModified(user, is.masterId)
    } yield Right(())

  def doImportTranslations(user: User, is: ImportSetting): TELM[Unit] =
    for {
      currentTs <- loadAllTranslation(user, is.masterId)
      doc       <- getImportTranslation(user, is.tempId, is.masterId)
      newDoc    <- doMergeTranslations(currentTs, doc, is)
      _         <- addImportTranslations(user, newDoc, is)
      _         <- updateMasterLastModified(user, is.masterId)
    } yield Right(())

  /**
   * Staged documents that buildMasterInfo rejects are dropped via toOption; if none parse, headL
   * fails the Task because the stream is empty.
   */
  def getImportMaster(user: User, tempId: String, masterId: String): Task[MasterInfo] = {
    val filter: Bson = Filters.eq("tempId", BsonString(tempId))
    getTempI18nCollection(tempId)
      .findO(filter)
      .flatMap(doc => Observable.fromIterable(buildMasterInfo(doc).toOption))
      .headL
  }

  def getImportTranslation(user: User,
                           tempId: String,
                           masterId: String): Task[List[TranslationInfo]] = {
    // Matches every staged document with this tempId, so one staged import can hold several
    // languages.
    val filter: Bson = Filters.and(Filters.eq("tempId", BsonString(tempId)))
    getTempI18nCollection(tempId)
      .findO(filter)
      .flatMap(toTranslationInfo(_, masterId))
      .toListL
  }

  def toTranslationInfo(document: Document, masterId: String): Observable[TranslationInfo] = {
    // The target masterId replaces whatever masterId the staged document carried, before it is
    // parsed.
    val newDoc: Document = document.updated("masterId" -> masterId)
    Observable.fromIterable(buildTranslationInfo(newDoc).toOption)
  }

  def doMergeMaster(currentMaster: MasterInfo,
                    newMaster: MasterInfo,
                    importSetting: ImportSetting): Task[Document] = {
    import importSetting.setting
    // With importOption "overwrite", the imported entries replace the old ones wholesale, but _id,
    // owner and name still come from the current master; any other value falls through to
    // mergeMaster.
    Task.now(
      if (setting.getOrElse("importOption", "").equals("overwrite"))
        buildDocMaster(currentMaster,
                       newMaster.master.map(x => Map("key" -> x._1, "value" -> x._2)).toList)
      else mergeMaster(newMaster, currentMaster, importSetting)
    )
  }

  def doMergeTranslations(currentTranslation: List[TranslationInfo],
                          newTranslation: List[TranslationInfo],
                          importSetting: ImportSetting): Task[List[Document]] = {
    import importSetting.setting
    Task.now(
      newTranslation.map(
        newTi =>
          currentTranslation.find(x => x.languageCode.equals(newTi.languageCode)) match {
            case Some(currentTi) =>
              if (setting.getOrElse("importOption", "").equals("overwrite"))
                buildDocTranslation(
                  newTi,
                  newTi.translation.map(x => Map("key" -> x._1, "value" -> x._2)).toList)
              else mergeTranslation(newTi, currentTi, importSetting)
            case None =>
              buildDocTranslation(newTi,
                                  newTi.translation.map(x => Map("key" -> x._1, "value" -> x._2)).toList)
        }
      ))
  }

  // "keep" only fills in keys whose current value is missing or empty; otherwise imported values win
  def mergeMaster(newMaster: MasterInfo,
                  currentMaster: MasterInfo,
                  importSetting: ImportSetting): Document = {
    import importSetting.setting
    val newProperties = newMaster.master.keys.toList
    val oldProperties = currentMaster.master.filterNot(_._2.isEmpty).keys.toList
    // Example: current {a->x, b->""}, new {a->y, b->z, c->w}. Under "keep", oldProperties is [a],
    // so the result is {a->x, b->z, c->w}; otherwise current keys absent from new survive, e.g.
    // current {a->x, d->q}, new {a->y} gives {a->y, d->q}.
    val mergedMaster = if (setting.getOrElse("mergeOption", "").equals("keep")) {
      val filteredMaster =
        newMaster.master.filterNot(x => oldProperties.contains(x._1))
      currentMaster.master ++ filteredMaster
    } else {
      val filteredMaster =
        currentMaster.master.filterNot(x => newProperties.contains(x._1))
      newMaster.master ++ filteredMaster
    }
    // Each pair becomes a {key, value} map, the list shape that buildDocMaster stores under
    // "master".
    val ts = mergedMaster.map(x => Map("key" -> x._1, "value" -> x._2)).toList
    buildDocMaster(currentMaster, ts)
  }

  // "keep" only fills in keys whose current value is missing or empty; otherwise imported values win
  def mergeTranslation(newTranslation: TranslationInfo,
                       currentTranslation: TranslationInfo,
                       importSetting: ImportSetting): Document = {
    import importSetting.setting
    val newProperties = newTranslation.translation.keys.toList
    val oldProperties = currentTranslation.translation.filterNot(_._2.isEmpty).keys.toList
    // Same rule as mergeMaster: under "keep", only keys with a non-empty current value hold their
    // old text; otherwise new values win and current-only keys are kept.
    val mergedTranslation = if (setting.getOrElse("mergeOption", "").equals("keep")) {
      val filteredTranslation =
        newTranslation.translation.filterNot(x => oldProperties.contains(x._1))
      currentTranslation.translation ++ filteredTranslation
    } else {
      val filteredTranslation =
        currentTranslation.translation.filterNot(x => newProperties.contains(x._1))
      newTranslation.translation ++ filteredTranslation
    }
    val ts = mergedTranslation.map(x => Map("key" -> x._1, "value" -> x._2)).toList
    // Identity fields come from the imported translation, not the stored one.
    buildDocTranslation(newTranslation, ts)
  }

  /**
   * The master's identity fields come from oldMi, so the rebuilt document keeps the stored _id.
   */
  def buildDocMaster(oldMi: MasterInfo, master: List[Map[String, String]]): Document =
    Document(
      Json
        .obj(
          "_id"    -> Json.fromString(oldMi._id),
          "owner"  -> Json.fromString(oldMi.owner),
          "name"   -> Json.fromString(oldMi.name),
          "master" -> master.asJson
        )
        .noSpaces
    )

  def buildDocTranslation(ti: TranslationInfo, translations: List[Map[String, String]]): Document =
    Document(
      Json
        .obj(
          "_id"          -> Json.fromString(ti._id),
          "masterId"     -> Json.fromString(ti.masterId),
          "languageCode" -> Json.fromString(ti.languageCode),
          "languageName" -> Json.fromString(ti.languageName),
          "translation"  -> translations.asJson
        )
        .noSpaces
    )

  def addImportMaster(user: User, master: Document, is: ImportSetting): Task[Unit] =
    for {
      // Delete runs first because the new document reuses the stored _id, which must be unique in
      // the collection.
      _ <- removeCurrentMaster(is.masterId)
      _ <- i18nCltn.insertOneT(master).void
    } yield ()

  def addImportTranslations(user: User, ti: List[Document], is: ImportSetting): Task[Unit] =
    // Runs sequentially: each insert finishes before the next starts, and a failure stops the rest
    // of the list.
    ti match {
      case Nil => Task.unit
      case head :: tail =>
        addImportTranslation(user, head, is).flatMap(_ => addImportTranslations(user, tail, is))
    }

  def addImportTranslation(user: User,
                           translation: Document,
                           importSetting: ImportSetting): Task[Unit] = {
    // A document without languageCode yields "", which is written only if languageToImport
    // contains "".
    val languageCode: String       = translation.get[BsonString]("languageCode").map(_.getValue).getOrElse("")
    val uuid: String               = UUID.randomUUID().toString
    val masterId: String           = importSetting.masterId
    val languageCodes: Set[String] = importSetting.languageToImport
    // Each written translation gets a fresh UUID _id and is tied to the target masterId.
    val doc: Document              = translation.updated("_id" -> uuid, "masterId" -> masterId)
    // Languages not selected in languageToImport are skipped without touching stored data.
    if (languageCodes.contains(languageCode)) {
      for {
        _ <- removeCurrentTranslation(masterId, languageCode)
        _ <- i18nTranslationCltn.insertOneT(doc).void
      } yield ()
    } else Task.now(())
  }

  def removeCurrentMaster(id: String): Task[Unit] = {
    val filter: Bson = Filters.and(Filters.eq("_id", BsonString(id)))
    i18nCltn.deleteOneT(filter).void
  }

  def removeCurrentTranslation(masterId: String, code: String): Task[Unit] = {
    val filter: Bson =
      Filters.and(Filters.eq("masterId", BsonString(masterId)), Filters.eq("languageCode", BsonString(code)))
    // deleteOne removes at most one document matching both masterId and languageCode.
    i18nTranslationCltn.deleteOneT(filter).void
  }
}
