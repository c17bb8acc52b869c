/*
 * Stores and checks each user's TOTP second-factor secret in the "Identities" collection. The
 * secret is kept as a Base32 string under the "totp-2fa" field of the enabled identity document
 * whose name matches the user. requiresTotp only tests whether that field exists, load decodes it,
 * and save either sets or removes it. install saves a new secret only after the submitted code
 * matches one of the codes TOTP.seq builds from that secret around the current time. It returns an
 * empty string on success and a short message otherwise.
 */
package ambience.simplesso.twofa

import ambience.module.UserDB.User
import ambience.simplesso.server.ServerModel.Username
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter, CodexUpdate}
import monix.eval.Task
import org.mongodb.scala.bson
import org.mongodb.scala.bson.collection.immutable.Document

////////////////////////

object SecretHandler extends LoggingHelper2 {

  ////////////////////////

  import CodexFilter._
  import CodexUpdate._
  import bson._

  ////////////////////////

  val SecretField = "totp-2fa"

  lazy val codexDB: CodexDB = Elixir.get

  lazy val identitiesT: Task[CodexCollection] = codexDB.getCodexCollection("Identities")

  ////////////////////////

  def isValid (secret: TOTPSecret, code: String): Boolean = TOTP.seq (secret) contains code

  def requiresTotp (username: Username): Task[Boolean] = {
    val filter = And (Eq ("name", BsonString (username)), Eq ("enabled", BsonBoolean (true)), Exists (SecretField))
    // The field's value is not read here; any match with the field present means TOTP is required.
    identitiesT flatMap (_.findO (filter).firstOptionL map (_.isDefined))
  }

  def install (user: User, secret: TOTPSecret, code: String): Task[String] =
    if (isValid (secret, code))
      save (user, Some (secret)) map {
        case true => ""
        case false =>
          log.info ("Save 2FA failed")
          "Save failed"
      }
    else {
      log.info (s"install for user ${user.name} failed due to invalid verification code")
      Task.now ("Invalid verification code")
    }

  def load (user: User): Task[Option[TOTPSecret]] = {
    val filter = And (Eq ("name", BsonString (user.name)), Eq ("enabled", BsonBoolean (true)))
    // Gives None both when no enabled identity matches and when the match has no secret field.
    identitiesT flatMap (_.findO (filter).firstOptionL map (_ flatMap extractSecret))
  }

  def save (user: User, optTotp: Option[TOTPSecret]): Task[Boolean] = {
    val filter = And (Eq ("name", BsonString (user.name)), Eq ("enabled", BsonBoolean (true)))

    optTotp match {
      case Some (totp) =>
        log.info (s"Enabling 2FA for user ${user.name}")

        // Success means exactly one document was modified, so saving the value that is already
        // stored reports false.
        identitiesT flatMap (_.updateOneT (filter, Set (SecretField, BsonString (totp.toBase32))) map (_.getModifiedCount == 1))

      case None =>
        log.info (s"Disabling 2FA for user ${user.name}")

        // Unsetting a field the user does not have also modifies nothing and reports false.
        identitiesT flatMap (_.updateOneT (filter, Unset (SecretField)) map (_.getModifiedCount == 1))
    }
  }

  ////////////////////////

  def extractSecret (doc: Document) =
    doc.get [bson.BsonString](SecretField) map (v => TOTPSecret (v.getValue))
}
