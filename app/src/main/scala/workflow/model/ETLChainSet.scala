/*
 * Groups a list of ETLChain values under an id and a name.
 */
package workflow.model

final case class ETLChainSet(
  id: String,
  name: String,
  chains: List[ETLChain]
)
