/*
 * Replaces a field in each ETL record with a random UUID token, and stores the field's value,
 * encrypted with a chosen secret, in a token collection under that UUID. The panel methods read
 * and write the step's JSON as Info, and build decodes the same Info into a flow. run checks the
 * settings and fetches the secret once per stream, then runDoc tokenises each record in turn.
 */
package ambience.secrets.etl

import ambience.api.Secrets
import ambience.bson.BsonETL.*
import ambience.etl.ETLRecord
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLStep, ETLStepType}
import ambience.framework.AESCipher
import ambience.panel.Panel
import ambience.secrets.etl.SecretsCategory.{getSecret, getSecretChoices, tokenCltnT}
import cats.implicits.*
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity.UTF_8
import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.bson.{BsonBinary, BsonDateTime, BsonDocument, BsonString, BsonValue}

import java.util.UUID

object TokeniseData extends PanelBuilder with LoggingHelper2:
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = for
    secretChoices <- getSecretChoices(cxt.user)
  yield
    // Step JSON that is missing or does not decode falls back to a default Info, so the panel
    // opens with an empty field, the token field "token" and no secret.
    val info        = step.json.as[Info].toOption.getOrElse(Info())
    val nameField   = PanelItem.text("field", "Field to Store", info.field)
    val tokenField  = PanelItem.text("tokenField", "Token Field", info.tokenField)
    val secretField = PanelItem.select("secret", "Secret", Json.fromString(info.secret), secretChoices)
    Panel(List(nameField, tokenField, secretField))

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  override def explain(step: ETLStep): Task[Option[String]] = Task {
    for info <- step.json.as[Info].toOption
    yield s"Tokenise data in field <pre>${info.field}</pre> returning a string token into <pre>${info.tokenField}</pre>."
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success the flow is run with cxt and info bound,
    // waiting for its source Observable.
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The checks stop at the first empty setting and pass the stream to logStart with that error
    // instead of tokenising anything.
    if info.field.isEmpty then cxt.logStart(from, LogMessage.Error("Empty Field To Store"))
    else if info.tokenField.isEmpty then cxt.logStart(from, LogMessage.Error("Empty Token Field"))
    else if info.secret.isEmpty then cxt.logStart(from, LogMessage.Error("Empty Secret"))
    else
      // The secret is looked up once for the whole stream; a Left message goes to logStart in
      // place of processing.
      Observable.fromTask(getSecret(cxt.user, info.secret)).flatMap {
        case Right(secret) => from.mapEval(runDoc(cxt, info, secret))
        case Left(msg)     => cxt.logStart(from, msg)
      }

  def runDoc(cxt: Builder.Context, info: Info, secret: Secrets.Value)(doc: ETLRecord): Task[ETLRecord] =
    get(doc, info.field) match
      case Some(bv) =>
        val uuid = UUID.randomUUID().toString
        val rec  = buildDoc(secret, bv, uuid)
        // The token is written only after the insert finishes, and the original field is then
        // removed, so the plain value does not stay in the output record.
        tokenCltnT.flatMap(_.insertOneT(rec).map(_ => put(doc, info.tokenField, BsonString(uuid)) - info.field))
      // A record without the field is not tokenised and is passed to logRecord with an info
      // message.
      case None     => cxt.logRecord(doc, LogMessage.Info(s"No value in field ${info.field}"))

  def buildDoc(secret: Secrets.Value, bv: BsonValue, uuid: String): ETLRecord =
    val jsonString = bsonToJson(bv)
    // The JSON text is encrypted as UTF-8 bytes and saved as binary, with the UUID as _id.
    val encrypted  = AESCipher.encrypt(AESCipher.Secret(secret.value), jsonString.getBytes(UTF_8))
    ETLRecord("_id" -> uuid, "value" -> BsonBinary(encrypted))

  def bsonToJson(bv: BsonValue): String =
    // values that are not documents are wrapped so they can be written as JSON
    val bdoc: BsonDocument = bv match
      case bdoc: BsonDocument => bdoc
      case bv                 => BsonDocument("elxWrapper" -> bv)
    // An elxWhen timestamp is added before writing, so a plain number becomes a document holding
    // elxWrapper and elxWhen, written as extended JSON.
    ETLRecord(bdoc)
      .updated("elxWhen" -> BsonDateTime(System.currentTimeMillis()))
      .toJson(JsonWriterSettings.builder.outputMode(JsonMode.EXTENDED).build())

  final case class Info(field: String = "", tokenField: String = "token", secret: String = "")

  val stepType: ETLStepType = ETLStepType("secrets.TokeniseData")
