/*
 * A demo graph node that pairs a NodeId with a text label.
 */
package brarotra.demo

import brarotra.{Node, NodeId}

final case class State(id: NodeId, label: String) extends Node
