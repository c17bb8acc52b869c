/*
 * Assembles the federated single sign-on route. It makes the federated user database the UserDB,
 * reads HTTPS and session settings, loads the client database class named in config and picks
 * where server state is kept. It then wires a server handler, a reset handler and the standard
 * route around these, and registers the handler as the local info supplier. The UserDB cast and
 * the ClientDB fetch below depend on the registrations made just before them.
 */
package ambience.fedsso

import ambience.module.{ModuleControl, ProjectConfig}
import ambience.simplesso.{CodexDBSSOServerState, SimpleSSOModule}
import ambience.simplesso.server.ClientDB
import ambience.simplesso.server.DefaultSSOServerState
import ambience.simplesso.server.ResetHandler
import ambience.simplesso.server.SSOServerState
import ambience.simplesso.server.ServerHandler
import ambience.simplesso.server.ServerModel.ServerConfig
import ambience.simplesso.server.SSOStandardRoute
import ambience.simplesso.server.UserDB
import ambience.simplesso.server.LocalInfoRequest
import ambience.sso.client.ClientModel.LocalInfoSupplier
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexDB
import com.alvator.gravity.Gravity.Handler
import com.alvator.webserver.WebReply

import scala.concurrent.duration.MILLISECONDS

class FederatedSSOModule(projectConfig: ProjectConfig, webReply: WebReply) extends SimpleSSOModule(projectConfig, webReply) with LoggingHelper2 {

  override val name: String = "Federated SSO"
  override val url: String = ""

  override def buildStandardRoute(): Handler = {
    Elixir.register[UserDB, FederatedUserDB]

    val config = projectConfig.config
    val isHttps: Boolean = config.getBoolean("ambience.https.enabled")

    val ssoConfig = config.getConfig("elixir.sso.server")
    val cookieName: String = ssoConfig.getString("cookie-name")
    // Durations are read in milliseconds, so a configured 30 seconds becomes 30000.
    val sessionLength: Long = ssoConfig.getDuration("session-length", MILLISECONDS)
    val maxLoginDelay: Long = ssoConfig.getDuration("max-login-delay", MILLISECONDS)

    val clientdbName: String = ssoConfig.getString("client-database")
    val classLoader: ClassLoader = Thread.currentThread.getContextClassLoader
    // Passing true runs the class's static initialisation on load; an unknown name throws here and
    // stops route building.
    val clientDBClass: Class[_] = Class.forName(clientdbName, true, classLoader)
    Elixir.register(clientDBClass)
    val clientdb: ClientDB = Elixir.get[ClientDB]

    val userdb: FederatedUserDB = Elixir.get[UserDB].asInstanceOf[FederatedUserDB]

    // State lives in CodexDB when ModuleControl reports isAmbience, otherwise in the shared
    // default state object.
    val serverState: SSOServerState = if (Elixir.get[ModuleControl].isAmbience) {
      new CodexDBSSOServerState(Elixir.get[CodexDB])
    } else DefaultSSOServerState

    val serverConfig = ServerConfig(isHttps, cookieName, sessionLength, maxLoginDelay)
    val serverHandler: ServerHandler = new FederatedServerHandler(this, serverConfig, userdb, clientdb, serverState)
    val resetHandler = new ResetHandler(this, serverState, serverHandler)
    val ssoStandardRoute: SSOStandardRoute = new SSOStandardRoute(projectConfig, cookieName, serverHandler, resetHandler)

    val localInfoRequest: LocalInfoRequest = new LocalInfoRequest(serverHandler, serverState)
    Elixir.registerInstance[LocalInfoSupplier](localInfoRequest)

    ssoStandardRoute.apply
  }
}
