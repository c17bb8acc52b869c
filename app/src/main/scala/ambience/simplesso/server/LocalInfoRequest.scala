package ambience.simplesso.server

import ambience.sso.client.ClientModel.{LocalInfo, LocalInfoSupplier}
import monix.eval.Task

/** Answers clients in the same program about the server's sessions. */
class LocalInfoRequest(serverHandler: ServerHandler, serverState: SSOServerState) extends LocalInfoSupplier {
  def lookup(sessionId: String): Task[Option[LocalInfo]] = serverHandler.localInfo(sessionId)
}
