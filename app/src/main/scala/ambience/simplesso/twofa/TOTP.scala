/*
 * Computes six-digit HMAC-SHA1 one-time codes over 30-second time steps, in the RFC 6238 style.
 * seq lists the codes for a window of steps around now, and drift reports which step a code
 * matched.
 */
package ambience.simplesso.twofa

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

////////////////////////

object TOTP {

  def drift (secret: TOTPSecret, code: String): Int = {
    val windowSize = 3

    seq (secret) indexOf code match {
      // indexOf gives -1 for an unknown code, so a miss returns -4. A match at index 3, the
      // current step, returns 0.
      case n => n - windowSize
    }
  }

  def seq (secret: TOTPSecret,
    time: Long = System.currentTimeMillis / 30000,
    returnDigits: Int = 6,
    crypto: String = "HmacSha1",
    windowSize: Int = 3): Seq[String] = {
    (-windowSize to windowSize).foldLeft (Seq [String]()) { (a, b) =>
      // Prepending and then reversing keeps the order from time-3 to time+3.
      run (secret, time + b, returnDigits, crypto) +: a

    }.reverse
  }

  ////////////////////////

  private def hmac_sha (crypto: String, keyBytes: Array [Byte], text: Array [Byte]) = {
    val hmac: Mac = Mac.getInstance (crypto)
    val macKey = new SecretKeySpec (keyBytes, "RAW")

    hmac.init (macKey)
    hmac.doFinal (text)
  }

  def run (secret: TOTPSecret, time: Long, returnDigits: Int, crypto: String): String = {
    // Left-pads the big-endian step counter to the 8 bytes that the HMAC message needs.
    val msg: Array [Byte] = BigInt (time).toByteArray.reverse.padTo (8, 0.toByte).reverse
    val hash = hmac_sha (crypto, secret.toByteArray, msg)

    // put selected bytes into result int

    val offset: Int = hash (hash.length - 1) & 0xf
    // The low nibble of the last byte picks offset 0 to 15, so with a 20-byte SHA-1 digest
    // offset+3 stays in range.
    val binary: Long = ((hash (offset) & 0x7f) << 24) |
      ((hash (offset + 1) & 0xff) << 16) |
      ((hash (offset + 2) & 0xff) << 8) |
      (hash (offset + 3) & 0xff)
    // For example, 1234567890 with six digits gives 567890, and the padding keeps any leading
    // zeros.
    val otp = binary % scala.math.pow (10, returnDigits).toLong

    ("0" * returnDigits + otp.toString).takeRight (returnDigits)
  }
}
