/*
 * Loads credential entries from the config section ambience.etl.sftp.users into a map keyed by
 * config key, along with a sorted list of those keys. Both values are lazy, so config is read
 * once, on first use, and then cached.
 */
package ambience.etl.sftp

import com.alvator.arch.util.ConfigUtil
import com.alvator.arch.{Crypt, Elixir, LoggingHelper2}
import com.typesafe.config.Config

import scala.util.Try

object SFTPAuthProvider extends LoggingHelper2 {

  final case class Entry(name: String, keys: String, password: String)
  final case class EntryList(users: Map[String, Entry])

  lazy val Entries: Map[String, Entry] = buildEntries()
  lazy val UserNames: List[String] = Entries.keys.toList.sorted

  def buildEntries(): Map[String, Entry] = {
    val config = Elixir.get[Config]

    // Sub-configs without a readable name give None and are dropped; the key kept is the config
    // key, not Entry.name.
    ConfigUtil.getConfigMap(config, "ambience.etl.sftp.users")
      .flatMap(kv => buildEntry(kv._2).map(entry => kv._1 -> entry))
  }

  // Only "name" is required; missing "keys" or "password" default to empty. Values may be encrypted.
  def buildEntry(cfg: Config): Option[Entry] =
    for {
      name <- Try(cfg.getString("name")).toOption
      keys <- Some(Try(cfg.getString("keys")).toOption.getOrElse(""))
      password <- Some(Try(cfg.getString("password")).toOption.getOrElse(""))
    } yield Entry(Crypt.encPrefixDecrypt(name), Crypt.encPrefixDecrypt(keys), Crypt.encPrefixDecrypt(password))
}
