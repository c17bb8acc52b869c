package ambience.api

import ambience.module.UserDB.User
import monix.eval.Task

/** Lists the chain sets a user may run, optionally only those with a chain holding a marker step. */
trait ChainSetAPI {
  import ChainSetAPI._

  def getChainsets(user: User): Task[List[ChainSetInfo]]

  def getChainsetsWithMarker(user: User, marker: Marker): Task[List[ChainSetInfo]]

  /** No workgroups means no workgroup filter. */
  def getChainsetsForWorkgroups(user: User, workgroups: Set[String]): Task[List[ChainSetInfo]]

  def getChainsetsWithMarkerForWorkgroups(user: User, marker: Marker, workgroups: Set[String]): Task[List[ChainSetInfo]]
}

object ChainSetAPI {
  final case class ChainSetInfo(id: String, name: String, chains: List[String])

  /** A step type whose presence marks a chain as usable for some purpose. */
  final case class Marker(id: String)

  val DatasetEndpoint: Marker    = Marker("result.DatasetEndpoint")
  val ValidationEndpoint: Marker = Marker("result.ValidationEndpoint")
  val RedirectEndpoint: Marker   = Marker("result.RedirectEndpoint")
}
