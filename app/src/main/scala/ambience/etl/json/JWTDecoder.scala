/*
 * Reads a JWT from each record, verifies it with a secret taken from another field of the same
 * record, and writes the decoded claims as a document into an output field. decode drives each
 * record: it parses the token header with extractAlgorithm, turns the secret field into a Secret
 * with extractSecret, then hands both to extractValue, which calls the JWT library. Problems are
 * logged through the context. buildPanel and savePanel edit the three field paths held in Info.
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
import org.apache.commons.codec.binary.Base64
import org.bson.{BsonBinary, BsonString, BsonValue}
import org.mongodb.scala.bson.BsonDocument
import pdi.jwt.algorithms._
import pdi.jwt.{Jwt, JwtAlgorithm, JwtClaim}

import java.nio.charset.StandardCharsets.UTF_8
import java.security.spec.X509EncodedKeySpec
import java.security.{KeyFactory, PublicKey}
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import scala.util.{Failure, Success, Try}

final object JWTDecoder extends PanelBuilder {

  /**
   * All three values are field paths within the record. The empty defaults let buildPanel show a
   * panel even when the stored step JSON does not decode.
   */
  final case class Info(
    secretField: String = "",
    jwtField: String = "",
    outputField: String = ""
  )

  val stepType: ETLStepType = ETLStepType("json.JWTDecoder")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A step JSON that does not decode becomes a BuildError through error(step). Otherwise the
    // result is a flow that runs decode on each record.
    step.json.as[Info].bimap(error(step), run(cxt))

  def run(cxt: Context)(info: Info): BsonFlow =
    _.mapEval(decode(cxt, info))

  def decode(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    get(doc, info.jwtField) match {
      case Some(s: BsonString) =>
        val jwt    = s.getValue
        // The header is the first dot-separated, base64-encoded segment of the token
        val header = new String(Base64.decodeBase64(jwt.split('.').headOption.getOrElse("")), UTF_8)
        // The algorithm is resolved first so that the secret's kind can be checked against its
        // family. The first Left ends the chain and is logged against the record.
        extractAlgorithm(header).flatMap { optAlg =>
          extractSecret(info, get(doc, info.secretField), optAlg).map((optAlg, _))
        } match {
          case Right((optAlg, secret)) =>
            extractValue(cxt, optAlg, secret, jwt).map {
              case Some(value) => BsonETL.put(doc, info.outputField, value)
              // extractValue has already logged a failed verification, so the record passes on
              // without an output field.
              case None        => doc
            }
          case Left(err)               => cxt.logRecord(doc, err)
        }
      case Some(value)           =>
        cxt.logRecord(doc, Error(s"JWT string token expected at ${info.jwtField}, got $value"))
      case None                  => cxt.logRecord(doc, Error(s"JWT string token missing at ${info.jwtField}"))
    }

  /**
   * Dispatches on algorithm family and secret kind. No algorithm means an unsigned token decoded
   * without a key. A text secret goes to either family, a public key only to asymmetric
   * algorithms, and a SecretKey only to HMAC. Any other pairing is logged and yields None.
   */
  def extractValue(
    cxt:      Context,
    optAlg:   Option[JwtAlgorithm],
    secret:   Secret,
    jwt:    String
  ): Task[Option[BsonValue]] =
    (optAlg, secret) match {
      case (None, _)                                                => logIssuesT(cxt)(Jwt.decode(jwt))
      case (Some(alg: JwtAsymmetricAlgorithm), SecretString(ss))    => logIssuesT(cxt)(Jwt.decode(jwt, ss, Seq(alg)))
      case (Some(alg: JwtHmacAlgorithm), SecretString(ss))          => logIssuesT(cxt)(Jwt.decode(jwt, ss, Seq(alg)))
      case (Some(alg: JwtAsymmetricAlgorithm), SecretPublicKey(pk)) => logIssuesT(cxt)(Jwt.decode(jwt, pk, Seq(alg)))
      case (Some(alg: JwtHmacAlgorithm), SecretSecretKey(sk))       => logIssuesT(cxt)(Jwt.decode(jwt, sk, Seq(alg)))
      case _                                                        =>
        cxt.logT(Error(s"Unexpected combination of $optAlg and $secret")).as(None)
    }

  /**
   * Matches the secret's BSON type against the algorithm. Text is used as a key unless HMAC is
   * paired with text that looks like a public key. Bytes become a public key for asymmetric
   * algorithms, or an AES key for HMAC unless they parse as a public key. With no algorithm, the
   * token is accepted only when the secret field is absent.
   */
  def extractSecret(info: Info, optValue: Option[BsonValue], optAlgorithm: Option[JwtAlgorithm]):
      Either[LogMessage, Secret] =
    optAlgorithm match {
      case Some(alg) =>
        optValue match {
          case Some(s: BsonString)              =>
            alg match {
              case _: JwtHmacAlgorithm if isPublicKeyText(s.getValue) =>
                Left(Error(s"Secret ${info.secretField} holds a public key, HMAC algorithm ${alg.name} not accepted"))
              case _ => Right(SecretString(s.getValue))
            }
          case Some(b: BsonBinary)              =>
            alg match {
              case _: JwtAsymmetricAlgorithm => buildPublicKey(info, b.getData)
              case _: JwtHmacAlgorithm if parsePublicKey(b.getData).isSuccess =>
                Left(Error(s"Secret ${info.secretField} holds a public key, HMAC algorithm ${alg.name} not accepted"))
              case _: JwtHmacAlgorithm       => buildSecretKey(info, b.getData)
              case JwtUnknownAlgorithm(name) => Left(Error(s"Unknown algorithm: $name"))
            }
          case Some(value)                      =>
            Left(Error(s"Secret key ${info.secretField} got $value, expected string or bytes"))
          case None                             => Left(Error(s"Missing secret key ${info.secretField}"))
        }
      case _         =>
        optValue match {
          case Some(_) => Left(Error(s"Unsigned token not accepted while secret key ${info.secretField} is set"))
          case None    => Right(SecretNone)
        }
    }

  def buildPublicKey(info: Info, bytes: Array[Byte]): Either[LogMessage, Secret] =
    parsePublicKey(bytes) match {
      case Success(publicKey) => Right(SecretPublicKey(publicKey))
      case Failure(ex)        =>
        Left(Error(s"Secret ${info.secretField} cannot be decoded as an X509EncodedKeySpec public key: $ex"))
    }

  private def parsePublicKey(bytes: Array[Byte]): Try[PublicKey] =
    // Tries RSA, then EC, then EdDSA on the same X.509 bytes and keeps the first success. When all
    // three fail, the EdDSA failure is the one returned.
    Try(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes)))
      .orElse(Try(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(bytes))))
      .orElse(Try(KeyFactory.getInstance("EdDSA").generatePublic(new X509EncodedKeySpec(bytes))))

  private def isPublicKeyText(text: String): Boolean =
    // Text counts as a public key if it contains a PEM marker. It also counts if, after the
    // BEGIN/END lines are stripped, it base64-decodes to key bytes that one of the three parsers
    // accepts.
    text.contains("-----BEGIN") ||
      parsePublicKey(Base64.decodeBase64(text.replaceAll("-----(BEGIN|END)[^-]*-----", ""))).isSuccess

  def buildSecretKey(info: Info, bytes: Array[Byte]): Either[LogMessage, Secret] =
    // SecretKeySpec takes any non-empty byte array, so "AES" is only a label here. Empty bytes
    // throw, and that failure is reported.
    Try(new SecretKeySpec(bytes, "AES")) match {
      case Success(secretKey) => Right(SecretSecretKey(secretKey))
      case Failure(ex)        =>
        Left(Error(s"Secret ${info.secretField} cannot be decoded as an AES SecretKeySpec: $ex"))
    }

  def extractAlgorithm(header: String): Either[LogMessage, Option[JwtAlgorithm]] = {
    import io.circe.parser

    parser.parse(header) match {
      case Right(json) =>
        // Only the alg member is read, and a non-string alg counts as missing.
        val optAlg = json.hcursor.downField("alg").focus.flatMap(_.asString)
        optAlg match {
          // The literal "none" marks an unsigned token and becomes no algorithm rather than an
          // error.
          case Some("none") => Right(None)
          case Some(alg)    =>
            JwtAlgorithm.optionFromString(alg) match {
              case Some(a) => Right(Some(a))
              case None    => Left(Error(s"Unknown algorithm $alg"))
            }
          case None         => Left(Error(s"No algorithm in $header"))
        }

      case Left(err) => Left(Error(s"Invalid header $header: $err"))
    }
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val secretField: Panel.Item = PanelItem.text("secretField", "Secret Field", info.secretField)
    val jwtField   : Panel.Item = PanelItem.text("jwtField", "JWT Field", info.jwtField)
    val outputField: Panel.Item = PanelItem.text("outputField", "Output Field", info.outputField)

    Task(Panel(secretField :: jwtField :: outputField :: Nil))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decoder failure becomes its message. On success the step JSON is replaced by the
      // re-encoded Info, so any keys outside the three fields are dropped.
      results
        .as[Info]
        .bimap(
          err => err.message,
          info => step.copy(json = info.asJson))
    }

  /**
   * fn is by-name, so the library decode runs inside this match. Signature or claim validation
   * failures are logged and become None.
   */
  def logIssuesT(cxt: Context)(fn: => Try[JwtClaim]): Task[Option[BsonValue]] =
    fn match {
      case Success(claim) => Task.now(Some(BsonDocument(claim.toJson)))
      case Failure(ex)    => cxt.logT(Error(s"Encoding error: $ex")).as(None)
    }

  /**
   * Secret forms produced by extractSecret and consumed by extractValue. SecretNone is produced
   * only when the token has no algorithm.
   */
  sealed        trait Secret
  final case object SecretNone                          extends Secret
  final case class  SecretString(value: String)         extends Secret
  final case class  SecretPublicKey(value: PublicKey)   extends Secret
  final case class  SecretSecretKey(value: SecretKey)   extends Secret
}
