/*
 * Checks the issue tracker demo in two ways. First, its main runs with printed output captured,
 * and selected lines are matched. Second, a program of graph edits runs from the empty graph, to
 * see how deleting a node treats its edges and the next id.
 */
package brarotra

import brarotra.demo.{IssueTracker, State, Transition}

import java.io.ByteArrayOutputStream

class IssueTrackerTest extends munit.FunSuite {

  test("the issue tracker demo builds its graph, round-trips it through JSON and lists the buttons of Fixed") {
    val out = new ByteArrayOutputStream()
    // Console.withOut redirects Scala's Console only for this call, so main's printed lines land
    // in the buffer.
    Console.withOut(out)(IssueTracker.main(Array.empty))
    val lines = out.toString("UTF-8").linesIterator.toList

    assertEquals(lines.head, "JSON Representation")
    assert(lines(1).startsWith("""{"serialId":6,"nodes":[{"id":1,"label":"Start"}"""), lines(1))
    assert(lines(3).startsWith("Right(Graph(6,Vector(State(NodeId(1),Start)"), lines(3))
    assertEquals(lines.drop(4), List("Traversal from Fixed", "Set(Reject, Close)"))
  }

  test("deleting a node drops the edges touching it and its id is not issued again") {
    import IssueTracker.IT
    val program = for {
      a <- IT.add(id => State(id, "A"))
      b <- IT.add(id => State(id, "B"))
      _ <- IT.link((f, t) => Transition(f, t, "go"))(a.id, b.id)
      _ <- IT.link((f, t) => Transition(f, t, "back"))(b.id, a.id)
      _ <- IT.delete(b.id)
      c <- IT.add(id => State(id, "C"))
    } yield c
    // Ids run A=1 and B=2; deleting B removes both edges, and C still gets 3 rather than reusing
    // 2.
    val (graph, c) = program.run(IT.pure).value
    assertEquals(c.id, NodeId(3))
    assertEquals(graph.nodes.map(_.label), Vector("A", "C"))
    assertEquals(graph.edges, Vector.empty)
  }
}
