/*
 * Turns a sub-document of each record into a signed JWT. build decodes the step's JSON into Info
 * once and returns a flow that runs encode on each record. encode reads the payload and secret
 * fields, and sign chooses how to use the key from the algorithm and the secret's BSON type. A
 * failure goes to cxt.logRecord instead of an output field being written. buildPanel and savePanel
 * map the same Info to and from the editor form.
 */
package ambience.etl.json

import ambience.bson.BsonETL
import ambience.bson.BsonETL.get
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import org.bson.{BsonBinary, BsonString, BsonValue}
import org.mongodb.scala.bson.BsonDocument
import pdi.jwt.algorithms._
import pdi.jwt.{Jwt, JwtAlgorithm}

import java.security.{KeyFactory, PrivateKey}
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.spec.SecretKeySpec
import scala.util.Try

/**
 * The document at payloadField signed as the claims of a JWT with the secret at secretField (a string: the HMAC key
 * or PEM private key; bytes: the HMAC key or a PKCS#8 RSA, EC or EdDSA private key), the token put at outputField.
 * With algorithm "none" the token is unsigned and no secret is read. json.JWTDecoder reads such tokens back.
 */
final object JWTEncoder extends PanelBuilder {

  /**
   * Step settings; buildPanel falls back to these defaults when the stored JSON does not decode.
   */
  final case class Info(
    algorithm: String = "HS256",
    secretField: String = "",
    payloadField: String = "",
    outputField: String = ""
  )

  val stepType: ETLStepType = ETLStepType("json.JWTEncoder")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // bimap turns a decoding failure into a BuildError through error(step), and a decoded Info
    // into the flow.
    step.json.as[Info].bimap(error(step), run(cxt))

  def run(cxt: Context)(info: Info): BsonFlow =
    // mapEval runs encode on one record at a time, keeping record order.
    _.mapEval(encode(cxt, info))

  def encode(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    // Only a BSON document is accepted as payload; its toJson text becomes the claim.
    get(doc, info.payloadField) match {
      case Some(payload: BsonDocument) =>
        sign(info, payload.toJson, get(doc, info.secretField)) match {
          case Right(jwt) => Task.now(BsonETL.put(doc, info.outputField, BsonString(jwt)))
          // The record is handed to logRecord with the message instead of getting an output field.
          case Left(err)  => cxt.logRecord(doc, err)
        }
      case Some(value)                 =>
        cxt.logRecord(doc, Error(s"JSON document expected at ${info.payloadField}, got $value"))
      case None                        => cxt.logRecord(doc, Error(s"JWT payload missing at ${info.payloadField}"))
    }

  def sign(info: Info, claim: String, optSecret: Option[BsonValue]): Either[LogMessage, String] =
    // With none, the secret field is never read and the token carries no signature.
    if (info.algorithm == "none") Right(Jwt.encode(claim))
    else
      // Accepts the names JwtAlgorithm knows, the same ones AlgorithmChoices offers besides none.
      JwtAlgorithm.optionFromString(info.algorithm) match {
        case Some(alg) =>
          (alg, optSecret) match {
            // A string secret goes to jwt-scala as is for any algorithm, which uses it as HMAC key
            // text or parses it as a PEM key; this case comes first, so the cases below see only
            // BsonBinary.
            case (_, Some(s: BsonString))                      => signed(Jwt.encode(claim, s.getValue, alg))
            case (alg: JwtHmacAlgorithm, Some(b: BsonBinary))       =>
              // Raw HMAC key bytes are wrapped with the algorithm's JCA name, e.g. HmacSHA256 for
              // HS256.
              signed(Jwt.encode(claim, new SecretKeySpec(b.getData, alg.fullName), alg))
            case (alg: JwtAsymmetricAlgorithm, Some(b: BsonBinary)) =>
              // A binary secret under an asymmetric algorithm is read as a PKCS#8 private key.
              signed(Jwt.encode(claim, parsePrivateKey(b.getData), alg))
            case (_, Some(value))                              =>
              Left(Error(s"Secret key ${info.secretField} got $value, expected string or bytes"))
            case (_, None)                                     => Left(Error(s"Missing secret key ${info.secretField}"))
          }
        case None      => Left(Error(s"Unknown algorithm ${info.algorithm}"))
      }

  private def parsePrivateKey(bytes: Array[Byte]): PrivateKey =
    // Tries RSA, then EC, then EdDSA on the same PKCS#8 bytes; .get throws the last failure when
    // none parses.
    Try(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes)))
      .orElse(Try(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(bytes))))
      .orElse(Try(KeyFactory.getInstance("EdDSA").generatePrivate(new PKCS8EncodedKeySpec(bytes))))
      .get

  /**
   * By-name, so a key that fails to parse or an encoding error is caught by the Try and becomes a
   * Left.
   */
  def signed(fn: => String): Either[LogMessage, String] =
    Try(fn).toEither.leftMap(ex => Error(s"Encoding error: $ex"))

  /**
   * none first, then every HMAC and asymmetric name, each stored as its name in a JSON string.
   */
  val AlgorithmChoices: List[Panel.SelectChoice] =
    ("none" :: (JwtAlgorithm.allHmac() ++ JwtAlgorithm.allAsymmetric()).map(_.name).toList)
      .map(name => Panel.SelectChoice(name, Json.fromString(name)))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val algorithm   : Panel.Item = PanelItem.select("algorithm", "Algorithm", Json.fromString(info.algorithm), AlgorithmChoices)
    val secretField : Panel.Item = PanelItem.text("secretField", "Secret Field", info.secretField)
    val payloadField: Panel.Item = PanelItem.text("payloadField", "Payload Field", info.payloadField)
    val outputField : Panel.Item = PanelItem.text("outputField", "Output Field", info.outputField)

    Task(Panel(algorithm :: secretField :: payloadField :: outputField :: Nil))
  }

  /**
   * The form's JSON is decoded as Info and stored re-encoded, so only Info's four fields are kept;
   * a decoding error returns its message as the Left.
   */
  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .bimap(
          err => err.message,
          info => step.copy(json = info.asJson))
    }
}
