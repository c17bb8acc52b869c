/*
 * Makes and checks stored password hashes as HashedString values. Digest variants hash name and
 * password and tag the Base64 result, such as {sha256}. validate reads that tag to re-hash and
 * compare, and sends untagged values to SecureHash. encrypt, the default, uses PBKDF2, which
 * ignores the name.
 */
package com.alvator.identity

import scala.util.Random
import org.apache.commons.codec.binary.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import io.github.nremond.SecureHash

object UserManagement {
  
  def encrypt(name: String, s: String): HashedString = encryptPBKDF2(name, s) 

  /**
   * The tag prefix picks the scheme, and the comparison is HashedString equality on the full
   * tagged string.
   */
  def validate(name: String, password: String, enc: HashedString): Boolean = {
    if (enc.value.startsWith("{sha256}")) encryptSHA256(name, password) == enc
    else if (enc.value.startsWith("{sha512}")) encryptSHA512(name, password) == enc
    else SecureHash.validatePassword(password, enc.value)
  }
  
  def encryptSHA1(name: String, s: String): HashedString = {
    val md = MessageDigest.getInstance("SHA1")
    // Joining with a colon ties the digest to the user: name bob with password pw hashes the UTF-8
    // bytes of bob:pw.
    val in = name + ":" + s
    md.update(in.getBytes("UTF-8")) 
    val raw = md.digest()
    HashedString("{sha1}" + (new String(Base64.encodeBase64(raw), "US-ASCII")).trim())
  }
  
  def encryptSHA512(name: String, s: String): HashedString = {
    val md = MessageDigest.getInstance("SHA-512")
    val in = name + ":" + s
    md.update(in.getBytes("UTF-8")) 
    val raw = md.digest()
    HashedString("{sha512}" + (new String(Base64.encodeBase64(raw), "US-ASCII")).trim())
  }
  
  def encryptSHA256(name: String, s: String): HashedString = {
    val md = MessageDigest.getInstance("SHA-256")
    val in = name + ":" + s
    md.update(in.getBytes("UTF-8")) 
    val raw = md.digest()
    HashedString("{sha256}" + (new String(Base64.encodeBase64(raw), "US-ASCII")).trim())
  }
  
  def encryptPBKDF2(name: String, s: String): HashedString = HashedString(SecureHash.createHash(s)) 
  
  def buildRandomPassword() = {
    // takes the next four characters of the shuffled alphabet
    def chunk(rnd: Iterator[Char]) = rnd.take(4).mkString("")
    val chars = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".toList
    val rnd = new Random(new SecureRandom()).shuffle(chars).iterator
    chunk(rnd) + "-" + chunk(rnd) + "-" + chunk(rnd) + "-" + chunk(rnd)
  }
}
