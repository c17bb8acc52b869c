/*
 * Checks SSH host keys presented during connection against entries read from config under
 * ambience.etl.sftp.hosts. verify rebuilds an Entry from the key, with its encoded bytes in
 * Base64, and accepts only an exact match.
 */
package ambience
package etl.sftp

import java.security.PublicKey
import java.util.Base64

import com.alvator.arch.util.ConfigUtil
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config
import io.circe.syntax._
import net.schmizz.sshj.transport.verification.HostKeyVerifier

object FingerprintVerifier extends HostKeyVerifier with LoggingHelper2 {
  import io.circe.generic.auto._

  final case class Entry(
    host: String,
    port: Int,
    algorithm: String,
    format: String,
    fingerprint: String
  )

  final case class EntryList(
    hosts: Map[String, Entry]
  )

  /**
   * Lazy, so config is read on the first verify and kept for the life of the object.
   */
  lazy val Entries = buildEntries()

  // Entries whose config cannot be decoded are skipped
  def buildEntries() = {
    val config = Elixir.get[Config]
    val cfgList = ConfigUtil.getConfigMap(config, "ambience.etl.sftp.hosts")
    cfgList.flatMap(kv ⇒ ConfigUtil.decode[Entry](kv._2).toOption).toList
  }

  def verify(hostname: String, port: Int, key: PublicKey) = {
    log.info(s"verify $hostname:$port ${key.getAlgorithm} ${key.getFormat} bytes[${key.getEncoded.length}] ${encode(key.getEncoded)}")

    val test = Entry(hostname, port, key.getAlgorithm, key.getFormat, encode(key.getEncoded))

    // Case-class equality compares all five fields, so the same key configured under a different
    // port fails.
    if (Entries contains test) {
      log.info(s"Valid fingerprint for $hostname:$port")
      true
    } else {
      // Matches on host and port alone, to log what is configured for this endpoint.
      val list = Entries.filter(e ⇒ e.host == hostname && e.port == port)
      list match {
        case Nil ⇒ {
          log.info(s"No entry for $hostname:$port found")
        }
        case items ⇒ {
          log.info(s"Invalid config for $hostname:$port got:")
          items.foreach(e ⇒ log.info(e.asJson.noSpaces))
        }
      }
      // A mismatch ends in an exception rather than a false return.
      throw new RuntimeException(s"Fingerprint validation failed: ${key.getAlgorithm} ${key.getFormat} ${encode(key.getEncoded)}")
    }
  }

  def encode(bytes: Array[Byte]) = {
    Base64.getEncoder.encodeToString(bytes)
  }

  def findExistingAlgorithms(hostname: String, port: Int) = {
    java.util.Collections.emptyList[String]
  }
}
