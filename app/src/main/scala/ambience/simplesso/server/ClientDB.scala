package ambience.simplesso.server

import ambience.simplesso.server.ServerModel.ClientInfo
import com.alvator.arch.Crypt
import com.typesafe.config.Config
import monix.eval.Task

import scala.jdk.CollectionConverters._

/** The applications registered with the sign-in server. */
trait ClientDB {
  def get(clientId: String): Task[Option[ClientInfo]]
}

/**
 * The clients listed in the configuration, `elixir.sso.server.clients.<id> { secret, redirect-uris }`;
 * the secret may be encrypted (Crypt prefix).
 */
class ConfigClientDB(config: Config) extends ClientDB {
  val clients: Map[String, ClientInfo] = {
    val path = "elixir.sso.server.clients"
    if (!config.hasPath(path)) Map.empty
    else {
      val cfg = config.getConfig(path)
      cfg.root.keySet.asScala.toList.map { id =>
        val c = cfg.getConfig(id)
        id -> ClientInfo(id, Crypt.encPrefixDecrypt(c.getString("secret")), c.getStringList("redirect-uris").asScala.toList)
      }.toMap
    }
  }

  def get(clientId: String): Task[Option[ClientInfo]] = Task.now(clients.get(clientId))
}
