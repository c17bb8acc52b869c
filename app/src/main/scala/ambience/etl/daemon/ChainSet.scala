/*
 * Immutable records: a named, identified set of chains, each chain naming an ordered list of step
 * ids.
 */
package ambience.etl.daemon

final case class ChainSet(
    id: String,
    name: String,
    chains: List[Chain]
)

final case class Chain(name: String, stepsIds: List[String])
