/*
 * Reads the ambience.ldap-sso config section into an LDAPConfig, including bind credentials and
 * one or more group lookups. Group settings are read from the single-object form first, then from
 * the list form. If neither parses, a warning is logged and one disabled GroupConfig with empty
 * strings is used. A missing required key makes load throw; only users and debug have fallbacks.
 */
package ambience.ldapsso

import ambience.ldapsso.LDAPUserDB.{Bind, GroupConfig, LDAPConfig}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config

import scala.jdk.CollectionConverters.ListHasAsScala
import scala.jdk.DurationConverters.JavaDurationOps
import scala.util.Try

object LDAPConfigLoader extends LoggingHelper2:

  def load(): LDAPConfig =
    val cfg = Elixir.get[Config].getConfig("ambience.ldap-sso")
    load(cfg)

  def load(cfg: Config): LDAPConfig =
    val cxtFactory     = cfg.getString("cxtFactory")
    val host           = cfg.getString("host")
    val port           = cfg.getInt("port")
    val protocol       = cfg.getString("protocol")
    val method         = cfg.getString("method")
    // users may be a string list or one string, e.g. users = "ou=people" gives List("ou=people").
    val users          = Try(cfg.getStringList("users").asScala.toList).getOrElse(List(cfg.getString("users")))
    val uidAttribute   = cfg.getString("uidAttribute")
    val mailAttribute  = cfg.getString("mailAttribute")
    val connectTimeout = cfg.getDuration("connectTimeout").toScala
    val readTimeout    = cfg.getDuration("readTimeout").toScala
    // An absent or non-boolean debug value silently becomes false.
    val debug          = Try(cfg.getBoolean("debug")).toOption.getOrElse(false)
    val bindUser       = cfg.getString("bind.user")
    val bindPassword   = cfg.getString("bind.password")
    val groupConfigs   = loadGroupConfigs(cfg)
    LDAPConfig(cxtFactory, host, port, protocol, method, users, uidAttribute, mailAttribute, connectTimeout, readTimeout,
               debug, Bind(bindUser, bindPassword), groupConfigs)

  def loadGroupConfigs(cfg: Config): List[GroupConfig] =
    // A list under groups makes getConfig fail, so the single form yields Failure and the list
    // form is tried next.
    loadSingleGroupConfigs(cfg).orElse(loadMultiGroupConfigs(cfg)).getOrElse {
      log.warn("Can't load GroupConfig")
      // The fallback keeps the result non-empty, with one entry whose enabled flag is false.
      List(GroupConfig(enabled = false, "", "", ""))
    }

  // There are two ways to specify group configuration data:
  //
  // # Specify a single LDAP query
  // ambience.ldap-sso.groups = { root = "ou=groups,dc=example,dc=com", filter = "member={0}", gidAttribute = "cn",
  // enabled = false }
  //
  // OR
  //
  // # Specify multiple LDAP queries
  // ambience.ldap-sso.groups = [
  //   {root = "ou=groups,dc=first,dc=com", filter = "member={0}", gidAttribute = "cn", enabled = false},
  //   {root = "cn=users,dc=second,dc=com", filter = "memberUid={1}", gidAttribute = "gidNumber", enabled = false}
  // ]

  def loadSingleGroupConfigs(cfg: Config): Try[List[GroupConfig]] =
    Try(cfg.getConfig("groups")).flatMap { group =>
      loadGroupConfig(group).flatMap { c =>
        // The log call is wrapped in Try only so the chain stays a Try; the result is always a
        // one-element list.
        Try(log.info("Loaded 1 group config")).map { _ =>
          List(c)
        }
      }
    }

  def loadMultiGroupConfigs(cfg: Config): Try[List[GroupConfig]] =
    Try(cfg.getObjectList("groups")).map(objList => objList.asScala.toList).flatMap { list =>
      loadMultiGroupConfigs(list.map(_.toConfig))
    }.map { ret =>
      log.info(s"Loaded ${ret.length} group configs")
      ret
    }

  /**
   * Recursion turns List[Try] into Try[List] in order. Any entry that fails to parse fails the
   * whole list, and Nil gives Success(Nil).
   */
  def loadMultiGroupConfigs(cfgs: List[Config]): Try[List[GroupConfig]] =
    cfgs match
      case Nil =>
        Try(Nil)
      case head :: tail =>
        loadGroupConfig(head).flatMap { h =>
          loadMultiGroupConfigs(tail).map { t =>
            h :: t
          }
        }

  def loadGroupConfig(group: Config): Try[GroupConfig] =
    // All four keys are required, with no defaults; a missing one yields Failure.
    Try(GroupConfig(group.getBoolean("enabled"), group.getString("root"), group.getString("filter"),
                    group.getString("gidAttribute")))
