package ambience
package etl

import module.UserDB.User

import monix.eval.Task

/** This trait exists to make unit testing import resolution easier. */
trait ChainSetLookup {
  /**
   * Takes the user so implementations can limit results to chainsets that user may access.
   */
  def getChainSet(user: User, csId: ChainSetIdentifier): Task[Option[ETLChainSet]]
}
