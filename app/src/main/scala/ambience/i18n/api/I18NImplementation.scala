/*
 * Serves translations for a category and language from MongoDB: the category's master document
 * supplies base strings, then translation documents for each longer language prefix are merged
 * over them. Results keep only master keys and expire one hour ahead. Missing or unbuildable
 * documents fall back to an empty master or an unchanged map.
 */
package ambience.i18n.api

import ambience.api.I18NAPI
import ambience.i18n.editor.{ActionHandler, DocLoader}
import ambience.i18n.common.MasterInfo
import ambience.i18n.editor.ActionHandler.i18nTranslationCltn
import ambience.i18n.editor.DocLoader.buildMasterInfo
import cats.implicits._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.Filters

object I18NImplementation extends I18NAPI {
  final case class LanguageParts(values: List[String])

  /**
   * One hour in milliseconds, added to the current time to give each result's expiry.
   */
  val OneHour: Long = 3600000L

  def availableCategories: Task[Set[I18NAPI.Category]] =
    // Duplicate names collapse because the result is a set.
    ActionHandler.i18nCltn.findO(Filters.exists("name")).toListL.map(_.flatMap(_.get[org.bson.BsonString]("name").map(bs => I18NAPI.Category(bs.getValue))).toSet)

  override def loadTranslations(language: I18NAPI.Language, category: I18NAPI.Category): Task[I18NAPI.Result] =
    for {
      master <- loadMasterByName(category)
      result <- applyTranslations(master, language)
    } yield I18NAPI.Result(
      language,
      category,
      result.filter{ case (k, _) => master.master.contains(k) },
      System.currentTimeMillis() + OneHour
    )

  def loadMasterByName(category: I18NAPI.Category): Task[MasterInfo] =
    (for {
      // If no document has this name, or buildMasterInfo fails, the result is an empty MasterInfo
      // rather than a failed Task.
      doc <- cats.data.OptionT(ActionHandler.i18nCltn.findO(Filters.eq("name", BsonString(category))).firstOptionL)
      mi <- cats.data.OptionT(Task(buildMasterInfo(doc).toOption))
    } yield mi).value.map(_.getOrElse(MasterInfo()))

  def applyTranslations(mi: MasterInfo, language: I18NAPI.Language): Task[Map[String, String]] = {
    val lp = languageParts(language)
    add(mi._id, lp.values, mi.master)
  }

  // Applies the translations for each language part in order, so more specific codes override general ones
  def add(masterId: String, parts: List[String], lookup: Map[String, String]): Task[Map[String, String]] =
    parts match {
      case Nil => Task.now(lookup)
      case head :: tail =>
        addHead(masterId, head, lookup).flatMap(newLookup => add(masterId, tail, newLookup))
    }

  def addHead(masterId: String, languageCode: String, lookup: Map[String, String]): Task[Map[String, String]] = {
    val filter = Filters.and(Filters.eq("masterId", masterId), Filters.eq("languageCode", languageCode))
    (for {
      // Only the first matching document is used, and its values replace existing keys through ++.
      doc <- cats.data.OptionT(i18nTranslationCltn.findO(filter).firstOptionL)
      ti <- cats.data.OptionT(Task(DocLoader.buildTranslationInfo(doc).toOption))
    } yield lookup ++ ti.translation).value.map(_.getOrElse(lookup))
  }

  // "a-b-c" becomes List("a", "a-b", "a-b-c")
  def languageParts(language: I18NAPI.Language): LanguageParts = {
    val parts = language.split("-").toList
    // An empty language splits to List(""), so the result is List("").
    LanguageParts(1.to(parts.length).map(parts.take(_).mkString("-")).toList)
  }
}
