/*
 * Server handler whose group lookup reads the federated user database and wraps the computed list
 * in an already completed Task, so no asynchronous work is scheduled.
 */
package ambience.fedsso

import ambience.simplesso.SimpleSSOModule
import ambience.simplesso.server._
import ambience.simplesso.server.ServerModel._
import monix.eval.Task

class FederatedServerHandler(module: SimpleSSOModule, sconfig: ServerConfig, userdb: FederatedUserDB, clientdb: ClientDB, serverState: SSOServerState)
  extends ServerHandler(module, sconfig, userdb, clientdb, serverState) {

  override def getGroupsT(name: String): Task[List[String]] = Task.now(userdb.groups(name))
}
