/*
 * Checks logins against LDAP. Config loads once at construction, and any load error is logged and
 * swapped for LDAPFailLookup. A bind with content selects LDAPBindLookup, otherwise
 * LDAPDirectLookup. Before lookup, matches rejects non-blank TOTP and names with disallowed
 * characters.
 */
package ambience.ldapsso

import ambience.ldapsso.LDAPUserDB.LDAPConfig
import ambience.simplesso.server.ServerModel.{Password, Totp, UserRecord, Username}
import ambience.simplesso.server.UserDB
import com.alvator.arch.LoggingHelper2
import com.typesafe.config.Config
import monix.eval.Task

class LDAPCoreUserDB(ldapConfig: Config) extends UserDB, LoggingHelper2:

  val optLdapConfig: Option[LDAPConfig] =
    try
      Option(LDAPConfigLoader.load(ldapConfig))
    catch
      // Catching Throwable keeps construction from failing; optLdapConfig becomes None.
      case ex: Throwable =>
        log.error(s"Error loading LDAPConfig: $ex", ex)
        log.error(s"All logins will fail")
        None

  val optGroupLookup: Option[GroupLookup] = optLdapConfig.map(GroupLookup(_))

  val lookup: LDAPLookup =
    optLdapConfig match
      case Some(config) => if config.bind.hasContent then LDAPBindLookup(config) else LDAPDirectLookup(config)
      case None         => LDAPFailLookup

  override def matches(name: Username, password: Password, totp: Totp): Task[Option[UserRecord]] =
    if totp.trim.nonEmpty then
      log.error("TOTP must be empty for LDAP integration")
      Task.now(None) // Fail
    else
      safe(name) match
        case None            => Task.now(None)
        case Some(safeName)  => lookup.matches(safeName, password)

  /**
   * Returns Nil when the config failed to load.
   */
  def groups(name: Username): List[String] = optGroupLookup.map(_.run(name)).getOrElse(Nil)

  def isAllowedInName(ch: Char): Boolean = 
    ch.isLetterOrDigit || ch == '-' || ch == '_' || ch == '@' || ch == '.'

  def safe(name: Username): Option[Username] =
    // "bob smith" filters to "bobsmith", which differs, so the name is rejected, not cleaned.
    val newName = Username(name.value.filter(isAllowedInName))
    if newName != name then
      log.info(s"Name $name contains invalid characters")
      None
    else
      Some(name)
