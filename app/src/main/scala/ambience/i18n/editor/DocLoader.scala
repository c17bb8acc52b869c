/*
 * Turns MongoDB documents into the editor's MasterInfo, TranslationInfo and Language values. The
 * two info builders read their required fields in order and stop at the first missing one with an
 * Error naming it. Array entries go through buildTranslation, which drops malformed entries
 * instead of failing the whole load. Translation entries with blank values are also dropped before
 * each list becomes a key-to-value map.
 */
package ambience.i18n.editor

import ambience.i18n.common.{Language, MasterInfo, Translation, TranslationInfo}
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Error
import org.bson.{BsonArray, BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters.ListHasAsScala

object DocLoader {
  def buildMasterInfo(doc: Document): Either[LogMessage, MasterInfo] = for {
    id     <- doc.get[BsonString]("_id").map(_.getValue).toRight(Error("Missing _id"))
    owner  <- doc.get[BsonString]("owner").map(_.getValue).toRight(Error("Missing owner"))
    name   <- doc.get[BsonString]("name").map(_.getValue).toRight(Error("Missing name"))
    // If two entries share a key, toMap keeps the later one, so key a with x and then y ends up as
    // a mapped to y.
    master <- doc.get[BsonArray]("master").map(_.getValues.asScala.toList.flatMap(buildTranslation))
                .toRight(Error("Missing master"))
  } yield MasterInfo(id, owner, name, master.map(t => t.key -> t.value).toMap)

  def buildTranslationInfo(doc: Document): Either[LogMessage, TranslationInfo] = for {
    id           <- doc.get[BsonString]("_id").map(_.getValue).toRight(Error("Missing _id"))
    masterId     <- doc.get[BsonString]("masterId").map(_.getValue).toRight(Error("Missing masterId"))
    languageCode <- doc.get[BsonString]("languageCode").map(_.getValue).toRight(Error("Missing languageCode"))
    languageName <- doc.get[BsonString]("languageName").map(_.getValue).toRight(Error("Missing languageName"))
    translation  <- doc.get[BsonArray]("translation").map(
                      _.getValues.asScala.toList.flatMap(buildTranslation).flatMap(discardEmptyValues))
                        .toRight(Error("Missing translation"))
  } yield TranslationInfo(id, masterId, languageCode, languageName, translation.map(t => t.key -> t.value).toMap)

  /**
   * Whitespace counts as empty, so a value of two spaces is dropped and its key is left out of the
   * map entirely.
   */
  def discardEmptyValues(t: Translation): Option[Translation] = if (t.value.trim.isEmpty) None else Some(t)

  /**
   * Unlike the info builders, this gives no reason on failure: a missing field yields None.
   */
  def buildLanguage(doc: Document): Option[Language] = for {
    code <- doc.get[BsonString]("languageCode").map(_.getValue)
    name <- doc.get[BsonString]("languageName").map(_.getValue)
  } yield Language(code, name)

  def buildTranslation(bv: BsonValue): Option[Translation] = bv match {
    case bdoc: BsonDocument =>
      val doc = Document(bdoc)
      for {
        key   <- doc.get[BsonString]("key").map(_.getValue)
        value <- doc.get[BsonString]("value").map(_.getValue)
      } yield Translation(key, value)
    // Any array element that is not an embedded document, such as a bare string, is skipped.
    case _ => None
  }
}
