package ambience.ldapsso

import ambience.ldapsso.LDAPUserDB.{GroupConfig, LDAPConfig}
import ambience.simplesso.server.ServerModel.Username
import com.alvator.arch.param.Template
import com.alvator.arch.{Crypt, Elixir, LoggingHelper2}
import com.typesafe.config.ConfigFactory

object GroupLookup {

  def main(args: Array[String]): Unit = {
    val config: com.typesafe.config.Config = ConfigFactory.load()
    Elixir.registerInstance(config)

    val ldapConfig = LDAPConfigLoader.load()
    val groupLookup = new GroupLookup(ldapConfig)
    val ret = groupLookup.run(Username("john"))
    println(s"Groups with john are: $ret")
  }
}

class GroupLookup(ldapConfig: LDAPConfig) extends LoggingHelper2 {
  val groupConfigs: List[GroupConfig] = ldapConfig.groupConfigs

  def run(username: Username): List[String] =
    groupConfigs.flatMap(doLookup(username))

  def doLookup(username: Username)(gc: GroupConfig): List[String] = {
    if (!gc.enabled) {
      Nil
    } else {
      val password    = Crypt.encPrefixDecrypt(ldapConfig.bind.password)
      val userContext = LDAPBindLookup.buildContext(ldapConfig, ldapConfig.bind.user, password)
      try {
        val template    = Template(gc.filter)
        val filter      = template.substitute(Map("username" -> escapeFilterValue(username.value)).lift)
        val searchRequest = LDAP.SearchRequest(gc.root, filter = Some(filter), returnAttr = gc.gidAttribute)
        val ret         = LDAP.search(userContext, searchRequest, ldapConfig.debug)
        val reply       = ret.items.flatMap(_.values)
        log.info(s"LDAP groupLookup returns ${reply.length} groups for $username")
        reply
      } finally {
        userContext.close()
      }
    }
  }

  private def escapeFilterValue(value: String): String =
    value.flatMap {
      case '\\'   => "\\5c"
      case '*'    => "\\2a"
      case '('    => "\\28"
      case ')'    => "\\29"
      case '\u0000' => "\\00"
      case ch     => ch.toString
    }
}
