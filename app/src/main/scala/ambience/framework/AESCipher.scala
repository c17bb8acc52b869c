package ambience.framework

import java.nio.charset.StandardCharsets.UTF_8
import java.security.{MessageDigest, SecureRandom}
import javax.crypto.Cipher
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}

/**
 * Encrypts bytes with a named secret (AES-256-GCM, the key being the SHA-256 of the secret). The
 * output is the 12-byte nonce followed by the ciphertext and its tag; `decrypt` takes the same.
 */
object AESCipher {
  final case class Secret(value: String)

  private val NonceLength = 12
  private val TagBits     = 128
  private val random      = new SecureRandom()

  private def key(secret: Secret): SecretKeySpec =
    new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.value.getBytes(UTF_8)), "AES")

  def encrypt(secret: Secret, bytes: Array[Byte]): Array[Byte] = {
    val nonce = new Array[Byte](NonceLength)
    random.nextBytes(nonce)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key(secret), new GCMParameterSpec(TagBits, nonce))
    nonce ++ cipher.doFinal(bytes)
  }

  /** Fails (AEADBadTagException) when the secret is not the one the bytes were encrypted with. */
  def decrypt(secret: Secret, bytes: Array[Byte]): Array[Byte] = {
    require(bytes.length > NonceLength, "Not AESCipher output: too short")
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key(secret), new GCMParameterSpec(TagBits, bytes, 0, NonceLength))
    cipher.doFinal(bytes, NonceLength, bytes.length - NonceLength)
  }
}
