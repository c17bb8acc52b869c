/*
 * A demo graph Edge that links two NodeIds and carries a text label.
 */
package brarotra.demo

import brarotra.{Edge, NodeId}

final case class Transition(from: NodeId, to: NodeId, label: String) extends Edge
