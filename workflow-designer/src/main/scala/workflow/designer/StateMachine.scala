/*
 * Editing and lookup steps for a graph of workflow states and transitions, each written as a cats
 * State action so that callers can chain them with flatMap and run the chain once on a starting
 * graph. Every step rebuilds the Graph with a new nodes or edges vector. Only addState and addEdge
 * raise serialId, and they share that one counter, so state ids and transition ids come from the
 * same sequence. Steps that take an existing value find its position by matching its id in the
 * current vector.
 */
package workflow.designer

import brarotra._
import workflow.model.TransitionId

import cats.data.State.{get, modify, pure, set}

class StateMachine[N <: workflow.model.State, E <: workflow.model.Transition] extends GraphSystem[N, E] {

  /**
   * Puts the node at idx without touching serialId, so the node keeps whatever id the caller gave
   * it.
   */
  def insert(n: N, idx: Int): cats.data.State[Graph[N, E], N] = {
    modify[Graph[N, E]](graph => Graph(graph.serialId, graph.nodes.patch(idx, Vector(n), 0), graph.edges)).map(_ => n)
  }

  /**
   * The id is serialId + 1 and becomes the new serialId. For example, a counter of 7 gives
   * NodeId(8) and leaves 8 stored.
   */
  def addState(fn: NodeId => N): cats.data.State[Graph[N, E], N] = {
    get[Graph[N, E]]
      .flatMap(graph => {
        val nextSerial = graph.serialId + 1
        val newNode = fn(NodeId(nextSerial))
        // the new state goes in front of the last one
        val newNodes = graph.nodes.patch(graph.nodes.size - 1, Vector(newNode), 0)
        set(Graph(nextSerial, newNodes, graph.edges)).map(_ => newNode)
      })
  }

  def moveState(n: N, toIdx: Int): cats.data.State[Graph[N, E], N] = {
    modify[Graph[N, E]](graph => {
      val idx = graph.nodes.map(_.id).indexOf(n.id)
      // toIdx counts positions after the removal. Moving a to 2 in [a, b, c] first gives [b, c]
      // and then [b, c, a].
      val nodes = graph.nodes.patch(idx, Vector(), 1)
        .patch(toIdx, Vector(n), 0)
      Graph(graph.serialId, nodes, graph.edges)
    }).map(_ => n)
  }

  def updateState(n: N): cats.data.State[Graph[N, E], N] = {
    modify[Graph[N, E]](graph => {
      val idx = graph.nodes.map(_.id).indexOf(n.id)
      // Replaces the entry with the same id in place, so the node keeps its position.
      val nodes = graph.nodes.patch(idx, Vector(n), 1)
      Graph(graph.serialId, nodes, graph.edges)
    }).map(_ => n)
  }

  def insert(t: E, idx: Int): cats.data.State[Graph[N, E], E] = {
    modify[Graph[N, E]](graph => {
      Graph(graph.serialId, graph.nodes, graph.edges.patch(idx, Vector(t), 0))
    }).map(_ => t)
  }

  def addEdge(fn: TransitionId => E): cats.data.State[Graph[N, E], E] = {
    get[Graph[N, E]].flatMap(graph => {
      val nextSerial = graph.serialId + 1
      val newEdge = fn(TransitionId(nextSerial))
      set[Graph[N, E]](Graph(nextSerial, graph.nodes, graph.edges :+ newEdge)).map(_ => newEdge)
    })
  }

  /**
   * An id that no edge has leaves the graph unchanged and yields Unit.
   */
  def deleteEdge(id: TransitionId): cats.data.State[Graph[N, E], Unit] = {
    get[Graph[N, E]].flatMap(graph => {
      graph.edges.find(_.id == id) match {
        case Some(e) => unlink(e)
        case None => pure[Graph[N, E], Unit](())
      }
    })
  }

  def moveEdge(e: E, toIdx: Int): cats.data.State[Graph[N, E], E] = {
    modify[Graph[N, E]](graph => {
      val idx = graph.edges.map(_.id).indexOf(e.id)
      val edges = graph.edges
        .patch(idx, Vector(), 1)
        .patch(toIdx, Vector(e), 0)
      Graph(graph.serialId, graph.nodes, edges)
    }).map(_ => e)
  }

  def updateEdge(e: E): cats.data.State[Graph[N, E], E] = {
    modify[Graph[N, E]](graph => {
      val idx = graph.edges.map(_.id).indexOf(e.id)
      val edges = graph.edges.patch(idx, Vector(e), 1)
      Graph(graph.serialId, graph.nodes, edges)
    }).map(_ => e)
  }

  /**
   * Read-only. When ids repeat, the first match in vector order wins.
   */
  def edge(id: TransitionId): cats.data.State[Graph[N, E], Option[E]] = {
    get[Graph[N, E]].map(_.edges.find(_.id == id))
  }

  def findEdge(fn: E => Boolean): cats.data.State[Graph[N, E], Option[E]] = {
    get[Graph[N, E]].map(_.edges.find(fn))
  }
}
