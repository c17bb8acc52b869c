/*
 * Builds the LDAP-backed SSO route by registering LDAPUserDB as the UserDB and a client database
 * class named in config. It reads the session settings and builds the server, reset and info
 * handlers around one shared server state. The registrations must come before the Elixir.get calls
 * that resolve them.
 */
package ambience.ldapsso

import scala.concurrent.duration._

import com.alvator.arch.{ Elixir, LoggingHelper2 }
import com.alvator.codex.CodexDB
import com.alvator.gravity.Gravity
import com.alvator.webserver.WebReply

import ambience.module.{ ModuleControl, ProjectConfig }
import ambience.simplesso.CodexDBSSOServerState
import ambience.simplesso.SimpleSSOModule
import ambience.simplesso.server._
import ambience.sso.client.ClientModel._

class LDAPSSOModule(projectConfig: ProjectConfig, webReply: WebReply)
    extends SimpleSSOModule(projectConfig, webReply) with LoggingHelper2 {

  override val name = "LDAP SSO"
  override val url = ""

  override def buildStandardRoute(): Gravity.Handler = {
    // The cast to LDAPUserDB when UserDB is fetched below relies on this registration.
    Elixir.register[UserDB, LDAPUserDB]

    val config = projectConfig.config
    val isHttps = config.getBoolean("ambience.https.enabled")

    val ssoConfig = config.getConfig("elixir.sso.server")
    val cookieName = ssoConfig.getString("cookie-name")
    // Durations are read as milliseconds for ServerConfig.
    val SessionLength = ssoConfig.getDuration("session-length", MILLISECONDS)
    val MaxLoginDelay = ssoConfig.getDuration("max-login-delay", MILLISECONDS)
    val ClientdbName = ssoConfig.getString("client-database")

    val classLoader = Thread.currentThread.getContextClassLoader
    // client-database holds a fully qualified class name; if it cannot be loaded, Class.forName
    // throws and route building fails.
    val clientDBcls = Class.forName(ClientdbName, true, classLoader).asInstanceOf[Class[ClientDB]]
    Elixir.register(clientDBcls)
    val clientdb: ClientDB = Elixir.get[ClientDB]

    val userdb: LDAPUserDB = Elixir.get[UserDB].asInstanceOf[LDAPUserDB]

    val serverState: SSOServerState =
      // In Ambience mode, SSO state is kept through CodexDB; otherwise the default state is used.
      if (Elixir.get[ModuleControl].isAmbience) new CodexDBSSOServerState(Elixir.get[CodexDB])
      else DefaultSSOServerState

    val serverConfig = ServerModel.ServerConfig(isHttps, cookieName, SessionLength, MaxLoginDelay)
    val serverHandler = new LDAPServerHandler(this, serverConfig, userdb, clientdb, serverState)
    val resetHandler = new ResetHandler(this, serverState, serverHandler)
    val ssoStandardRoute = new SSOStandardRoute(projectConfig, cookieName, serverHandler, resetHandler)
    val localInfoRequest = new LocalInfoRequest(serverHandler, serverState)
    // Lets other code resolve LocalInfoSupplier through Elixir.
    Elixir.registerInstance[LocalInfoSupplier](localInfoRequest)

    ssoStandardRoute.apply
  }

}
