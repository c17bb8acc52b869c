/*
 * Defines LDAP connection settings as plain case classes and a UserDB that reads its settings from
 * the "ambience.ldap-sso" config section. Group lookup and credential matching are passed to
 * LDAPCoreUserDB, except that matching first rejects any non-blank TOTP.
 */
package ambience.ldapsso

import ambience.simplesso.server.ServerModel._
import ambience.simplesso.server.UserDB
import com.alvator.arch.{LoggingHelper2, SystemConfig}
import monix.eval.Task

import scala.concurrent.duration.{FiniteDuration, SECONDS}

/**
 * LDAP User Database
 */
object LDAPUserDB {
  final case class LDAPConfig(
    cxtFactory: String = "com.sun.jndi.ldap.LdapCtxFactory",
    host: String = "localhost",
    port: Int = 10389,
    protocol: String = "default",
    method: String = "simple",
    users: List[String] = List("ou=users,dc=directory,dc=example"),
    uidAttribute: String = "uid",
    mailAttribute: String = "mail",
    connectTimeout: FiniteDuration = FiniteDuration(10, SECONDS),
    readTimeout: FiniteDuration = FiniteDuration(10, SECONDS),
    debug: Boolean = false,
    bind: Bind,
    groupConfigs: List[GroupConfig]
  ) {
    def url: String = ((if ("ssl" == protocol) "ldaps://" else "ldap://") + host) + ":" + port.toString
  }
  final case class Bind(user: String, password: String) {
    /**
     * True only when both fields are non-empty, so an empty password alone makes it false.
     */
    def hasContent: Boolean = user.nonEmpty && password.nonEmpty
  }
  final case class GroupConfig(
    enabled: Boolean,
    root: String,
    filter: String,
    gidAttribute: String
  )
}

class LDAPUserDB(sysConfig: SystemConfig) extends UserDB with LoggingHelper2 {
  /**
   * Built once, when this instance is constructed.
   */
  val core = new LDAPCoreUserDB(sysConfig.config.getConfig("ambience.ldap-sso"))

  def groups(name: Username): List[String] = core.groups(name)

  def matches(
    name: Username, password: Password, totp: Totp
  ): Task[Option[UserRecord]] = {
    // Trimming lets a whitespace-only TOTP count as empty and pass through to the core.
    if (totp.trim.nonEmpty) {
      log.error("TOTP must be empty for LDAP integration")
      Task.now(None)
    } else {
      core.matches(name, password, totp)
    }
  }
}
