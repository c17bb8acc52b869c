package ambience.simplesso.oidc

import java.io.File
import java.security.interfaces.RSAPublicKey
import java.security.spec.{PKCS8EncodedKeySpec, X509EncodedKeySpec}
import java.security.KeyFactory
import java.util.Base64

import com.alvator.arch.{Elixir, LoggingHelper2, enrichFile}
import com.alvator.gravity.Gravity
import com.typesafe.config.Config
import io.circe.Json
import pdi.jwt.JwtAlgorithm
import pdi.jwt.algorithms.{JwtAsymmetricAlgorithm, JwtHmacAlgorithm}

import scala.concurrent.duration.SECONDS
import scala.util.{Failure, Success, Try}

/**
  * OIDC settings read from the application configuration.
  */
object OIDC extends LoggingHelper2 {
  lazy val config: Config = Elixir.get[Config]

  /**
   * A fixed value, so every JWKS entry carries the same kid.
   */
  val KeyId: String = Base64.getEncoder.encodeToString("ElixirSSO".getBytes(Gravity.UTF_8))

  // Ensure Issuer has a trailing slash
  val Issuer: String = {
    val ambiencewebUrl = config.getString("ambience.web.url")
    withTrailingSlash(ambiencewebUrl)
  }

  lazy val Algorithm: JwtAlgorithm = JwtAlgorithm.fromString(config.getString("ambience.simple-sso.oidc.algorithm"))

  lazy val claimEncoder: ClaimEncoder = buildClaimEncoder()

  // URL-safe base-64 encoding of RSA Public Key parameters
  final case class RSAPublicKeyB64(modulus: String, exponent: String, x5c: List[String])

  /**
    * Appends a trailing slash if there is none.
    *
    * @param s string that may have a trailing slash
    * @return string with a trailing slash
    */
  def withTrailingSlash(s: String): String = if (s.endsWith("/")) s else s + "/"

  /**
    * @return a ClaimEncoder based on algorithm read from application.conf
    */
  def buildClaimEncoder(): ClaimEncoder = Algorithm match {
    case hmac: JwtHmacAlgorithm =>
      new HmacEncoder(hmac)

    case rsa: JwtAsymmetricAlgorithm =>
      // load the private key (PKCS#8 ASN.1 DER)
      Try {
        KeyFactory.getInstance("RSA").generatePrivate(
          new PKCS8EncodedKeySpec(loadRSAPrivateBytes)
        )
      } match {
        case Success(privateKey) =>
          new RSAEncoder(rsa, SecretPrivateKey(privateKey))
        case Failure(ex) =>
          log.error(s"Secret cannot be decoded as RSA PKCS8EncodedKeySpec: $ex")
          throw new IllegalStateException("Secret cannot be decoded as RSA PKCS8EncodedKeySpec", ex)
      }

    case alg => // JwtAlgorithm is not sealed
      log.error(s"Unknown algorithm: $alg")
      throw new IllegalStateException(s"Unknown algorithm: $alg")
  }

  def loadRSAPrivateBytes: Array[Byte] = {
    val f = new File(config.getString("ambience.simple-sso.oidc.rsa-private-pem"))
    if (Algorithm.isInstanceOf[JwtAsymmetricAlgorithm]) { // not sealed
      if (!f.exists || f.isDirectory) {
        log.error(s"Missing RSA Private PEM file ${f.getAbsolutePath}")
        // An empty array makes generatePrivate throw, which buildClaimEncoder reports as a
        // failure.
        Array.emptyByteArray
      } else {
        decodeArmor("PRIVATE", f.text)
      }
    } else Array.emptyByteArray
  }

  lazy val RSAPublicBytes: Option[RSAPublicKeyB64] = {
    val f = new File(config.getString("ambience.simple-sso.oidc.rsa-public-pem"))
    if (Algorithm.isInstanceOf[JwtAsymmetricAlgorithm]) { // not sealed
      if (!f.exists || f.isDirectory) {
        log.error(s"Missing RSA Public PEM file ${f.getAbsolutePath}")
        None
      } else try {
        // encode exponent and modulus as URL-safe Base64 bigendian
        val x5cBytes = decodeArmor("PUBLIC", f.text)
        KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(x5cBytes)) match {
          case key: RSAPublicKey =>
            // BigInteger.toByteArray gives minimal two's-complement big-endian bytes, so a modulus
            // whose top bit is set gets an extra leading zero byte, which is dropped before encoding.
            val mod = b64(unsignedBytes(key.getModulus.toByteArray))
            val exp = b64(unsignedBytes(key.getPublicExponent.toByteArray))
            Some(RSAPublicKeyB64(mod, exp, List(b64(x5cBytes))))
          case _ => None
        }
      } catch {
        case t: Throwable =>
          log.error(s"Can't load RSA Public PEM file: $t")
          None
      }
    } else None
  }

  /**
   * Truncated to whole seconds, e.g. "90m" gives 5400.
   */
  lazy val ExpiresSecs: Long = config.getDuration("ambience.simple-sso.oidc.jwt-expires", SECONDS)

  lazy val GroupsEnabled: Boolean = config.getBoolean("ambience.simple-sso.groups.enabled")

  lazy val JWKS: String = RSAPublicBytes match {
    case Some(pb) =>
      val key = Json.obj(
        "kty" -> Json.fromString("RSA"),
        "alg" -> Json.fromString(Algorithm.name),
        "use" -> Json.fromString("sig"),
        "kid" -> Json.fromString(KeyId),
        "e" -> Json.fromString(pb.exponent),
        "n" -> Json.fromString(pb.modulus),
        "x5c" -> Json.fromValues(pb.x5c.map(value => Json.fromString(value)))
      )
      Json.obj("keys" -> Json.fromValues(List(key))).spaces2
    case None =>
      // Without a public key the JWKS is still valid JSON, holding only an error field.
      Json.obj("error" -> Json.fromString("Can't load RSA Public Bytes")).spaces2
  }

  /**
    * @param s String containing PEM armored key
    */
  def decodeArmorString(mode: String, s: String): String = {
    // Only CR and LF are removed, and only the armor for the given mode; spaces, tabs or other
    // header forms stay in the body and make decoding fail.
    s
      // remove armor lines
      .replace(s"-----BEGIN $mode KEY-----", "")
      .replace("\n", "")
      .replace("\r", "")
      .replace(s"-----END $mode KEY-----", "")
  }

  /**
    * @param s  string containing armored PEM file
    * @return ASN.1 DER byte array
    */
  def decodeArmor(mode: String, s: String): Array[Byte] = {
    val save = decodeArmorString(mode, s)
    // The URL-safe decoder runs first; standard PEM bodies contain '+' or '/', which it rejects,
    // so those fall through to the standard decoder.
    Try {
      // decode as urlSafe
      Base64.getUrlDecoder.decode(save)
    } orElse Try {
      // failing that, decode as standard Base64
      Base64.getDecoder.decode(save)
    } match {
      case Success(value) =>
        value
      case Failure(ex) =>
        // orElse keeps the second Failure, so this rethrows the standard decoder's error.
        throw ex
    }
  }

  def b64(bytes: Array[Byte]): String = Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)

  private def unsignedBytes(bytes: Array[Byte]): Array[Byte] =
    if (bytes.length > 1 && bytes(0) == 0) bytes.drop(1) else bytes
}
