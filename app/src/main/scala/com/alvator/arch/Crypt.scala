package com.alvator.arch

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

object Crypt {
  val ASCII_ENCODING: String   = "US-ASCII"
  val DEFAULT_ENCODING: String = "UTF-8"

  /**
   * The prefix that marks a configured value as encrypted.
   */
  val EncPrefix: String = "ENC"

  /**
   * A value without the prefix is plain and comes back unchanged. The scheme that encrypted
   * prefixed values is not known here, so such a value is refused rather than guessed at.
   */
  def encPrefixDecrypt(value: String): String =
    if (value != null && value.startsWith(EncPrefix))
      throw new UnsupportedOperationException(
        s"Can't decrypt a value starting with '$EncPrefix': no decryption scheme is configured; supply the value in plain form")
    else value

  /**
   * Base64 in MIME form, lines of 76 characters.
   */
  def encode(bytes: Array[Byte]): String = Base64.getMimeEncoder.encodeToString(bytes)

  /**
   * SHA-256 of the UTF-8 text, as lower-case hex.
   */
  def hash(s: String): String =
    com.alvator.arch.util.ByteUtil.toHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
}
