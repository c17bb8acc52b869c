/*
 * An ETL step that replaces a token held in each record with the decrypted value stored for that
 * token. The panel methods read and write the step's Info settings as JSON. build decodes those
 * settings and hands them to run, which checks the three fields, fetches the chosen secret once
 * and then passes every record through runDoc. runDoc looks the token up by _id in the token
 * collection and decrypts the stored value with recreateBson before writing it into the result
 * field.
 */
package ambience
package secrets
package etl

import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.framework.AESCipher
import cats.implicits._
import com.alvator.arch.LogMessage

import ambience.api.Secrets
import ambience.bson.BsonETL
import com.alvator.codex._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.{eval => me, reactive => mr}
import org.mongodb.scala.bson.{BsonBinary, BsonNull, BsonString, BsonValue}

import panel.Panel

//--------------------------------------------------------------------------------------------------

object LookupToken extends PanelBuilder {

  val stepType: ETLStepType = ETLStepType("secrets.LookupToken")

  // Types -----------------------------------------------------------------------------------------

  final case class Info(
    tokenField:  String = "token",
    resultField: String = "",
    secret:      String = ""
  )

  // Builder members -------------------------------------------------------------------------------

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): me.Task[Panel] =
    SecretsCategory.getSecretChoices(cxt.user).map { secretChoices =>

      // Settings that fail to decode fall back to the Info defaults, so a new or malformed step
      // still gets a panel.
      val info = step.json.as[Info].toOption.getOrElse(Info())

      val tokenField  = PanelItem.text("tokenField",  "Token Field",  info.tokenField)
      val resultField = PanelItem.text("resultField", "Result Field", info.resultField)
      val secretField = PanelItem.select("secret", "Secret", Json.fromString(info.secret), secretChoices)

      Panel(List(tokenField, resultField, secretField))
    }

  //----------------------------------------------------------------------------------------------

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
      : me.Task[Either[String, ETLStep]] =
    me.Task {
      // A decode failure becomes the error message; on success the step's JSON is replaced by the
      // re-encoded Info, so only its three fields are kept.
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
    }

  //----------------------------------------------------------------------------------------------

  override def explain(step: ETLStep): me.Task[Option[String]] =
    me.Task {
      for {
        // Settings that do not decode give None rather than a failed task.
        info <- step.json.as[Info].toOption
      } yield {
        s"Lookup token defined in field <pre>${info.tokenField}</pre> " +
        s"returning the value into <pre>${info.resultField}</pre>."
      }
    }

  //----------------------------------------------------------------------------------------------

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      err  => error(step, err),
      info => run(cxt)(info)
    )

  //----------------------------------------------------------------------------------------------

  def run(cxt: Builder.Context)(info: Info)(from: mr.Observable[ETLRecord]): mr.Observable[ETLRecord] = {
    import LogMessage._

    // Each validation failure below passes its message to logStart together with the untouched
    // source stream.
    lazy val start = cxt.logStart(from, _)

    if (info.tokenField.isEmpty)
      start(Error("Empty Token Field"))
    else if (info.resultField.isEmpty)
      start(Error("Empty Result Field"))
    else if (info.secret.isEmpty)
      start(Error("Empty Secret"))
    else
      // The secret is fetched once per stream, before any record is read; a Left sends its message
      // to logStart instead of processing records.
      mr.Observable.fromTask(SecretsCategory.getSecret(cxt.user, info.secret)) flatMap {
        case Right(secret) => from.mapEval(runDoc(cxt, info, secret))
        case Left(msg)     => start(msg)
      }
  }

  // Implementation --------------------------------------------------------------------------------

  def runDoc(
    cxt:    Builder.Context,
    info:   Info,
    secret: Secrets.Value
  )(doc:    ETLRecord)
      : me.Task[ETLRecord] =
    // Only a BsonString starts a lookup; a missing field or any other BSON type goes to the
    // fallback case.
    BsonETL.get(doc, info.tokenField) match {

      case Some(bs:BsonString) =>
        for {
          cltn      <- SecretsCategory.tokenCltnT
          // The token string itself is the _id of the stored entry.
          optResult <- cltn.findOneO(CodexFilter.Eq("_id", bs)).firstOptionL

          // If no entry matches, optBson is None and the record is returned unchanged.
          optBson <- me.Task {
            val sec = AESCipher.Secret(secret.value)
            optResult map (recreateBson(sec))
          }

        } yield optBson map (BsonETL.put(doc, info.resultField, _)) getOrElse doc

      case _ =>
        // A record without a string token is handed to logRecord with an Info message rather than
        // an error.
        cxt.logRecord(doc, LogMessage.Info(s"No token in field ${info.tokenField}"))
    }

  //----------------------------------------------------------------------------------------------

  def recreateBson(secret: AESCipher.Secret)(doc: ETLRecord): BsonValue =
    // The encrypted bytes sit under "value"; without them BsonNull is returned and is still
    // written into the result field.
    doc.get[BsonBinary]("value") match {

      case Some(bs) =>
        val json = new String(AESCipher.decrypt(secret, bs.getData), java.nio.charset.StandardCharsets.UTF_8)
        val doc  = ETLRecord(json)

        // When the decrypted document has an elxWrapper key, only that key's value is returned;
        // otherwise the whole document minus elxWhen is returned.
        if (doc contains "elxWrapper") doc[BsonValue]("elxWrapper")
        else doc.-("elxWhen").toBsonDocument

      case None =>
        BsonNull()
    }
}

//--------------------------------------------------------------------------------------------------
