/*
 * Immutable graph snapshot; serialId is the last node number handed out, starting at zero.
 */
package brarotra

final case class Graph[N <: Node, E <: Edge](
    serialId: Int = 0,
    nodes: Vector[N] = Vector.empty[N],
    edges: Vector[E] = Vector.empty[E]
)
