package ambience
package simplesso
package twofa

/** Util class for dealing with the shared secret for TOTP/HOTP
 **/ 
class TOTPSecret(private val underlying: BigInt) {
  private val B32: IndexedSeq[Char] = ('A' to 'Z') ++ ('2' to '7')
  /**
   * Radix-32 digits 0-9a-v become values 0-31, then letters from A-Z2-7. For example, 33 gives
   * "11", which becomes "BB". Leading zero digits are not kept.
   */
  def toBase32: String = new String((underlying.toString(32).toCharArray.map(_.asDigit)).map(B32))
  def toByteArray: Array[Byte] = {
    val b = underlying.toByteArray
    // drop the sign byte BigInt adds for positive values
    if (b(0) == 0) b.tail else b
  }
  def toString(n: Int): String = underlying.toString(n)
}
object TOTPSecret {
  def apply(base32: String): TOTPSecret = {
    val byteLen = base32.length * 5 / 8
    new TOTPSecret(base32.toUpperCase.map(B32.indexOf(_)).foldLeft(0: BigInt)(_ * 32 + _)) {
      override def toByteArray: Array[Byte] = {
        val b = super.toByteArray
        if (b.length < byteLen) Array.fill[Byte](byteLen - b.length)(0) ++ b else b
      }
    }
  }
  // first digit is kept non-zero so the secret has exactly b32Digits digits
  def apply(b32Digits: Int, r: scala.util.Random): TOTPSecret =
    new TOTPSecret((2 to b32Digits).foldLeft(BigInt(r.nextInt(31)) + 1)((a, b) => a*32 + r.nextInt(32)))
  def apply(b32Digits: Int): TOTPSecret = 
    apply(b32Digits, new scala.util.Random(new java.security.SecureRandom))
  def apply(): TOTPSecret = apply(16)
  /**
   * Signum 1 reads the bytes as unsigned. Leading zero bytes do not survive toByteArray.
   */
  def apply(bytes: Array[Byte]) = new TOTPSecret(BigInt(1, bytes))
  def fromHex(hex: String) = new TOTPSecret(BigInt(hex, 16))
  
  private val B32: IndexedSeq[Char] = ('A' to 'Z') ++ ('2' to '7')
}
