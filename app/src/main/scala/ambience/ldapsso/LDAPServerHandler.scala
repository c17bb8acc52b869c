/*
 * Server handler whose group lookup comes from the LDAP user database; everything else is
 * inherited from ServerHandler.
 */
package ambience.ldapsso

import ambience.simplesso.SimpleSSOModule
import ambience.simplesso.server.{ ClientDB, SSOServerState, ServerHandler, ServerModel }
import ServerModel._

import monix.eval.Task

class LDAPServerHandler(
    module:      SimpleSSOModule,
    sconfig:     ServerConfig,
    userdb:      LDAPUserDB,
    clientdb:    ClientDB,
    serverState: SSOServerState
) extends ServerHandler(module, sconfig, userdb, clientdb, serverState) {

  /**
   * Groups are fetched eagerly when this is called, and Task.now only wraps the list.
   */
  override def getGroupsT(name: String): Task[List[String]] =
    Task.now(userdb.groups(Username(name)))

}
