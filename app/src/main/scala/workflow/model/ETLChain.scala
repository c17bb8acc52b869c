/*
 * Names a chain and tags it as either a plain or a guard chain.
 */
package workflow.model

object ETLChain {

  sealed trait ChainType
  case object Chain      extends ChainType
  case object GuardChain extends ChainType

}

final case class ETLChain(
  name: String,
  chainType: ETLChain.ChainType
)
