/*
 * Directed edge contract: each edge names its source and target nodes by id.
 */
package brarotra

trait Edge {
  def from: NodeId
  def to: NodeId
}
