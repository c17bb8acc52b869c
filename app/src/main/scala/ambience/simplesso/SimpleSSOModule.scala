/*
 * Builds the sign-in server module. It registers CodexDBUserDB as the platform's user database and
 * IdentityUserDB as the sign-in check. It reads server settings from the configuration and loads
 * the client database class named there. It picks a place for server state. It then wires
 * ServerHandler, ResetHandler and the routes together and registers the handler as the in-process
 * session lookup.
 */
package ambience.simplesso

import ambience.module.{Module, ModuleControl, NoModPrivilege, ProjectConfig, UserDB => PlatformUserDB}
import ambience.simplesso.server._
import ambience.sso.client.ClientModel.LocalInfoSupplier
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexDB
import com.alvator.gravity.Gravity.Handler
import com.alvator.webserver.WebReply

import scala.concurrent.duration.MILLISECONDS

/**
 * The sign-in server, mounted at `/sso/`, checking users against the platform's identities
 * (IdentityUserDB). LDAPSSOModule and FederatedSSOModule check them elsewhere. It registers the
 * platform's UserDB, which every module's sign-in check reads.
 */
class SimpleSSOModule(projectConfig: ProjectConfig, val webReply: WebReply) extends Module with NoModPrivilege with LoggingHelper2 {

  val id: String   = "sso"
  val name: String = "Simple SSO"
  val url: String  = ""

  // Registered when the module is constructed, before the route is built, because ServerHandler
  // reads the platform UserDB lazily from Elixir.
  Elixir.register[PlatformUserDB, CodexDBUserDB]

  // Lazy, so an overriding buildStandardRoute runs after the subclass is built.
  lazy val route: Handler = buildStandardRoute()

  def buildStandardRoute(): Handler = {
    // Registered before the line that reads UserDB back from Elixir, so serverHandler gets an
    // IdentityUserDB.
    Elixir.register[UserDB, IdentityUserDB]

    val config  = projectConfig.config
    val isHttps = config.getBoolean("ambience.https.enabled")

    val ssoConfig     = config.getConfig("elixir.sso.server")
    val cookieName    = ssoConfig.getString("cookie-name")
    // Both durations are read in milliseconds, as ServerConfig expects them.
    val sessionLength = ssoConfig.getDuration("session-length", MILLISECONDS)
    val maxLoginDelay = ssoConfig.getDuration("max-login-delay", MILLISECONDS)

    // The class name comes from the configuration and is loaded with the thread's context class
    // loader and initialized. It is then registered and fetched back as the ClientDB.
    val clientDBClass = Class.forName(ssoConfig.getString("client-database"), true, Thread.currentThread.getContextClassLoader)
    Elixir.register(clientDBClass)
    val clientdb: ClientDB = Elixir.get[ClientDB]
    val userdb: UserDB     = Elixir.get[UserDB]

    // Inside Ambience the sessions, codes and tokens are kept in CodexDB; otherwise they stay in
    // memory and are lost when the program stops.
    val serverState: SSOServerState =
      if (Elixir.get[ModuleControl].isAmbience) new CodexDBSSOServerState(Elixir.get[CodexDB])
      else DefaultSSOServerState

    val serverConfig  = ServerModel.ServerConfig(isHttps, cookieName, sessionLength, maxLoginDelay)
    val serverHandler = new ServerHandler(this, serverConfig, userdb, clientdb, serverState)
    val resetHandler  = new ResetHandler(this, serverState, serverHandler)
    // Lets clients in the same program ask about a session through serverHandler instead of over
    // HTTP.
    Elixir.registerInstance[LocalInfoSupplier](new LocalInfoRequest(serverHandler, serverState))

    new SSOStandardRoute(projectConfig, cookieName, serverHandler, resetHandler).apply
  }
}
