package brarotra

import cats.data.State

/** [[GraphSystem]] handles graph modification via [[State]].
  *
  * @tparam N
  *   node type
  * @tparam E
  *   edge type
  */
class GraphSystem[N <: Node, E <: Edge] {
  type Type = Graph[N, E]

  /** [[pure]] makes blank state of a graph.
    */
  def pure: Graph[N, E] = Graph()

  /** [[add]] is indivisual node creator.
    *
    * @param fn
    *   node creating function to create new node
    *
    * @return
    *   [[State]] that contains new node
    */
  def add(fn: NodeId => N): State[Type, N] =
    State[Type, N](graph => {
      // A fresh graph has serialId 0, so the first node gets 1 and the next gets 2. Past
      // Int.MaxValue the id wraps to negative.
      val nextSerial = graph.serialId + 1
      // The stored node carries whatever id fn gives it; nothing checks that it equals nextSerial.
      val newNode = fn(NodeId(nextSerial))
      (
        Graph[N, E](nextSerial, graph.nodes :+ newNode, graph.edges),
        newNode
      )
    })

  /** [[link]] is edge creator to connect between nodes.
    *
    * @param fn
    *   edge creating function to link from one node to another
    *
    * @return
    *   [[State]] that contains new edge
    */
  def link(fn: (NodeId, NodeId) => E)(from: NodeId, to: NodeId): State[Type, E] =
    State[Type, E](graph => {
      // Endpoints are not checked against existing nodes, and an identical edge may be added
      // twice.
      val newEdge = fn(from, to)
      val edges = graph.edges :+ newEdge
      (
        graph.copy(edges = edges),
        newEdge
      )
    })

  /** [[unlink]] is edge disconnector */
  def unlink(e: Edge): State[Type, Unit] = State[Type, Unit](graph => {
    // Drops every edge equal to e, so duplicates go together; if nothing matches, the edges stay
    // as they are.
    val edges = graph.edges.filterNot(_ == e)
    (
      graph.copy(edges = edges),
      ()
    )
  })

  /** [[delete]] is node deleter with edges that are connected to the node.
    *
    * @param id
    *   node ID to delete
    */
  def delete(id: NodeId): State[Type, Unit] =
    State[Type, Unit](graph => {
      val nodes = graph.nodes.filterNot(_.id == id)
      // Dropping the touching edges leaves no edge pointing at a removed node; an unknown id
      // changes nothing.
      val edges = graph.edges.filterNot(e => e.from == id || e.to == id)
      (
        graph.copy(nodes = nodes, edges = edges),
        ()
      )
    })

  /** [[node]] finds a node by specified identifier
    *
    * @param id
    *   node identifier to find
    */
  def node(id: NodeId): State[Type, Option[N]] = State[Type, Option[N]](graph =>
    (
      graph,
      graph.nodes.find(_.id == id)
    )
  )

  /** [[find]] finds a node
    *
    * @param fn
    *   function that determines the node found
    */
  def find(fn: N => Boolean): State[Type, Option[N]] = State[Type, Option[N]](graph =>
    (
      graph,
      graph.nodes.find(fn)
    )
  )

  /** [[nodes]] finds many nodes by specified identifier
    *
    * @param ids
    *   set of node identifiers to find
    */
  def nodes(ids: Set[NodeId]): State[Type, Seq[N]] = State[Type, Seq[N]](graph =>
    (
      graph,
      graph.nodes.filter(n => ids.contains(n.id))
    )
  )

  /** [[outgoingEdges]] finds outgoing edges
    *
    * @param id
    *   node identifier to find
    */
  def outgoingEdges(id: NodeId): State[Type, Seq[E]] = State[Type, Seq[E]](graph =>
    (
      graph,
      graph.edges.filter(_.from == id)
    )
  )

  /** [[incomingEdges]] finds incoming edges
    *
    * @param id
    *   node identifier to find
    */
  def incomingEdges(id: NodeId): State[Type, Seq[E]] = State[Type, Seq[E]](graph =>
    (
      graph,
      graph.edges.filter(_.to == id)
    )
  )

}
