/*
 * Builds an ordered list of user databases from the "elixir.federated-sso" config section, where
 * "order" names ids that are looked up in "choices". Each choice's "type" picks a simple, identity
 * or LDAP user db, and its optional "regex" limits which user names that db is asked about.
 * Unknown ids and types are dropped silently, and construction failures are dropped after logging
 * an error.
 */
package ambience.fedsso

import ambience.ldapsso.LDAPCoreUserDB
import ambience.simplesso.server.ServerModel.{Password, Totp, Username}
import ambience.simplesso.server.{ServerModel, UserDB}
import ambience.simplesso.{IdentityUserDB, SimpleUserDB}
import com.alvator.arch.util.ConfigUtil
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config
import monix.eval.Task

import scala.util.matching.Regex
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object FederatedConfig extends LoggingHelper2 {
  lazy val config: Config                  = Elixir.get[Config]
  lazy val fedsso: Config                  = config getConfig "elixir.federated-sso"
  lazy val order: List[String]             = fedsso.getStringList("order").asScala.toList
  lazy val choices: Map[String, Config]    = ConfigUtil.getConfigMap(fedsso, "choices")

  // Only consults the wrapped user db for user names matching the regex
  final case class UserDBWrapper(ud: UserDB, regex: Regex) extends UserDB {
    override def matches(name: Username, password: Password, totp: Totp): Task[Option[ServerModel.UserRecord]] =
      // The regex must match the whole name, so with regex "a.*" the name "bob" yields None
      // without calling the wrapped db.
      if (regex matches name) ud.matches(name, password, totp) else Task now None

    /**
     * Only LDAP-backed dbs report groups; every other db gives an empty list.
     */
    def groups(name: Username): List[String] = ud match {
      case lsso: LDAPCoreUserDB => lsso groups name
      case _ => Nil
    }
  }

  /**
   * Evaluated once, on first access, in the sequence given by "order".
   */
  lazy val UserDBs: List[UserDBWrapper] = order flatMap buildChoice

  def buildChoice(id: String): Option[UserDBWrapper] =
    choices get id flatMap buildChoice

  def buildChoice(cfg: Config): Option[UserDBWrapper] = {
    // A missing "regex" key falls back to ".*", which accepts every name.
    val regex = Try(cfg getString "regex").toOption.getOrElse(""".*""").r
    Try(cfg getString "type").toOption match {
      case Some("simple")   => buildSimpleSSO(cfg, regex)
      case Some("identity") => buildIdentitySSO(cfg, regex)
      case Some("ldap")     => buildLdapSSO(cfg, regex)
      case _ => None
    }
  }

  def buildSimpleSSO(config: Config, regex: Regex): Option[UserDBWrapper] =
    // Any exception from constructing the db is caught here, logged, and turned into None.
    Try {
      UserDBWrapper(new SimpleUserDB, regex)
    } match {
      case Success(value) => Some(value)
      case Failure(ex)    => log.error("Can't build SimpleSSO: " + ex); None
    }

  def buildIdentitySSO(config: Config, regex: Regex): Option[UserDBWrapper] =
    Try {
      UserDBWrapper(new IdentityUserDB, regex)
    } match {
      case Success(value) => Some(value)
      case Failure(ex)    => log.error("Can't build IdentitySSO: " + ex); None
    }

  def buildLdapSSO(config: Config, regex: Regex): Option[UserDBWrapper] =
    Try {
      // The LDAP db receives this choice's whole config block.
      UserDBWrapper(new LDAPCoreUserDB(config), regex)
    } match {
      case Success(value) => Some(value)
      case Failure(ex)    => log.error("Can't build LDAPSSO: " + ex); None
    }
}
