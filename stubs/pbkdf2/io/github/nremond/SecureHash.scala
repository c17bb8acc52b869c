// A stand-in for SecureHash of the pbkdf2-scala library (io.github.nremond), which is not on Maven
// Central. It holds only the members this project calls, over the JDK's PBKDF2 (javax.crypto).
// Hashes read "$pbkdf2-<algorithm>$<iterations>$<salt>$<key>", salt and key in passlib's adapted
// base64 ('.' for '+', no padding).
package io.github.nremond

import java.nio.charset.StandardCharsets
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import scala.util.Try

object SecureHash {
  private val SaltLength = 16

  // hash-name in the stored text -> JDK algorithm
  private val Algorithms: Map[String, String] = Map(
    "sha1"   -> "PBKDF2WithHmacSHA1",
    "sha256" -> "PBKDF2WithHmacSHA256",
    "sha512" -> "PBKDF2WithHmacSHA512")

  def createHash(password: String, iterations: Int = 120000, dkLength: Int = 32,
                 cryptoAlgo: String = "HmacSHA512"): String = {
    val name = cryptoAlgo.toLowerCase.stripPrefix("hmac")
    val salt = new Array[Byte](SaltLength)
    new SecureRandom().nextBytes(salt)
    val key = derive(Algorithms(name), password, salt, iterations, dkLength)
    s"$$pbkdf2-$name$$$iterations$$${encode(salt)}$$${encode(key)}"
  }

  /** False for a wrong password and for text that is not such a hash. */
  def validatePassword(password: String, hashedPassword: String): Boolean =
    hashedPassword.split('$') match {
      case Array("", scheme, iterations, salt, key) if scheme.startsWith("pbkdf2-") =>
        (for {
          algo     <- Algorithms.get(scheme.stripPrefix("pbkdf2-"))
          count    <- iterations.toIntOption
          saltB    <- Try(decode(salt)).toOption
          expected <- Try(decode(key)).toOption
        } yield MessageDigest.isEqual(derive(algo, password, saltB, count, expected.length), expected))
          .getOrElse(false)
      case _ => false
    }

  private def derive(algo: String, password: String, salt: Array[Byte], iterations: Int, dkLength: Int): Array[Byte] = {
    val spec = new PBEKeySpec(password.toCharArray, salt, iterations, dkLength * 8)
    SecretKeyFactory.getInstance(algo).generateSecret(spec).getEncoded
  }

  private def encode(bytes: Array[Byte]): String =
    Base64.getEncoder.withoutPadding.encodeToString(bytes).replace('+', '.')

  private def decode(s: String): Array[Byte] =
    Base64.getDecoder.decode(s.replace('.', '+').getBytes(StandardCharsets.US_ASCII))
}
