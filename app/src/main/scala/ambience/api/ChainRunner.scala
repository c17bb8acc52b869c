package ambience.api

import ambience.etl.ETLChainSet
import ambience.module.UserDB.User
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** Runs ETL chains for other modules: a list of steps built on the fly, or a stored chain. */
trait ChainRunner {
  import ChainRunner._

  def runChain(user: User, description: String, chain: List[ChainStep], init: Observable[Document]): Observable[Document]

  def runChain(user: User, chainSpec: ChainSpec, init: Observable[Document]): Observable[Document]

  def runChain(user: User, chainSet: ETLChainSet, chainName: String, init: Observable[Document]): Observable[Document]

  /** The chain set with its imports resolved. */
  def loadChainSet(user: User, chainSpec: ChainSpec): Task[ETLChainSet]
}

object ChainRunner {
  /** A step type id, such as "json.Reader". */
  type ChainStepType = String

  object ChainStepType {
    def apply(id: String): ChainStepType = id
  }

  final case class ChainStep(stepType: ChainStepType, json: Json)

  /** Names a stored chain: its chain set (by name or by id) and the chain in it. */
  sealed trait ChainSpec {
    def chainName: String
  }

  final case class ChainNameSpec(chainSetName: String, chainName: String) extends ChainSpec

  final case class ChainIdSpec(chainSetId: String, chainName: String) extends ChainSpec
}
