/*
 * Node contract: each node carries the NodeId that lookups and deletions match against.
 */
package brarotra

trait Node {
  def id: NodeId
}
