/*
 * Saves edited business rules for a user: after the ownership check it rereads the stored
 * document, overwrites rules, startRuleId and lastModified, and writes it back.
 */
package ambience.businessrules.designer

import ambience.arch.{EitherTELM, TELM}
import ambience.businessrules.Collections
import ambience.businessrules.model.{BRule, BusinessRules}
import ambience.module.UserDB.User
import io.circe.syntax._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonDocument, BsonString}

object SaveLogic {
  def apply(user: User, br: BusinessRules): TELM[Unit] = (for {
    _        <- EitherTELM(Collections.BusinessRules.failIfNotOwner(user, br._id))
    existing <- EitherTELM(Collections.BusinessRules.get(br._id))
    _        <- EitherTELM(Collections.BusinessRules.update(br._id, buildDocument(existing, br)))
  }
  yield ()).value

  /**
   * Only these three fields change, so other stored fields keep their values; startRuleId is
   * nested as a value sub-document and lastModified is current epoch milliseconds.
   */
  def buildDocument(existing: Document, br: BusinessRules): Document = existing
    .updated("rules", BsonArray.fromIterable(br.rules map asDocument))
    .updated("startRuleId", Document("value" -> BsonString(br.startRuleId.value)))
    .updated("lastModified" -> BsonDateTime(System.currentTimeMillis))

  def asDocument(rule: BRule): BsonDocument = BsonDocument(rule.asJson.noSpaces)
}
