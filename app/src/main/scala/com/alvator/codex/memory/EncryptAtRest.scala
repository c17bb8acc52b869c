/*
 * Declares a byte-level encrypt/decrypt contract and a companion that delegates to an
 * implementation named in configuration, loaded once on first use. If that class cannot be loaded
 * or does not implement the trait, bytes pass through unchanged. The AES variant derives its key
 * from a configured passphrase, and decrypt reads back the IV that encrypt puts in front of the
 * ciphertext.
 */
package com.alvator.codex.memory

import com.alvator.arch.Elixir._
import com.alvator.arch._
import com.typesafe.config.Config

import java.nio.charset.StandardCharsets
import java.security.SecureRandom

import scala.util.{Failure, Success, Try}

trait EncryptAtRest {
  def encrypt(bytes: Array[Byte]): Array[Byte]
  def decrypt(bytes: Array[Byte]): Array[Byte]
}

object EncryptAtRest extends EncryptAtRest with LoggingHelper2 {
  lazy val Nop      = new NopEncryptAtRest

  /**
   * Lazy, so Config must already be registered when encrypt or decrypt is first called. The chosen
   * implementation is then kept for the life of the process.
   */
  lazy val instance =
    Try[EncryptAtRest] {
      val clsName = get[Config].getString("elixir.codex.memory.encrypt-at-rest")
      val classLoader = Thread.currentThread().getContextClassLoader
      val cls = Class.forName(clsName, true, classLoader)
      // The named class needs a public no-argument constructor.
      cls.getDeclaredConstructor().newInstance() match {
        case ear: EncryptAtRest => ear
        case other =>
          log.error(s"Can't load EncryptAtRest from $clsName")
          Nop
      }
    } match {
      case Success(ear) =>
        log.debug(s"Using ${ear.getClass.getName}")
        ear

      case Failure(ex) =>
        log.error(s"Can't load EncryptAtRest $ex", ex)
        Nop
    }

  def encrypt(bytes: Array[Byte]) = instance.encrypt(bytes)
  def decrypt(bytes: Array[Byte]) = instance.decrypt(bytes)
}


class NopEncryptAtRest extends EncryptAtRest {
  def encrypt(bytes: Array[Byte]) = bytes
  def decrypt(bytes: Array[Byte]) = bytes
}


class AESEncryptAtRest extends EncryptAtRest {
  private val AES_TRANSFORMATION_MODE = "AES/CBC/PKCS5Padding"

  import Crypt._

  lazy val cipherKey =
    encPrefixDecrypt(get[Config].getString("elixir.codex.memory.key"))

  lazy val secretKey = {
    val HashIterations = 1000
    val KeyLength = 256
    import javax.crypto.SecretKeyFactory
    import javax.crypto.spec.PBEKeySpec
    import javax.crypto.spec.SecretKeySpec
    val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    // The fixed salt makes the same passphrase always yield the same key, which lets data written
    // in an earlier run be decrypted.
    val spec = new PBEKeySpec(cipherKey.toCharArray, "CodexSalt".getBytes(StandardCharsets.UTF_8), HashIterations, KeyLength)
    val secret = factory.generateSecret(spec)
    new SecretKeySpec(secret.getEncoded, "AES")
  }

  // The random IV is stored in front of the ciphertext
  def encrypt(bytes: Array[Byte]) = {
    import javax.crypto.Cipher
    val cipher = Cipher.getInstance(AES_TRANSFORMATION_MODE)
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, new SecureRandom())
    // The CBC IV is 16 bytes, so a 20-byte input becomes 16 + 32 = 48 bytes.
    cipher.getIV ++ cipher.doFinal(bytes)
  }

  def decrypt(bytes: Array[Byte]) = {
    import javax.crypto.Cipher
    import javax.crypto.spec.IvParameterSpec
    // The first 16 bytes are the IV written by encrypt.
    val (salt, remainder) = bytes.splitAt(16)
    val cipher = Cipher.getInstance(AES_TRANSFORMATION_MODE)
    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(salt))
    cipher.doFinal(remainder)
  }

}
