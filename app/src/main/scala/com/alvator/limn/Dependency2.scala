/*
 * Orders polygons so that each comes after every polygon that PolygonSorter2 reports as AHEAD of
 * it, wrapping them in RP to track pending dependencies. Each round emits the polygons whose
 * dependencies have all been emitted; when none qualify, a cycle is broken by emitting the lowest
 * zpos.
 */
package com.alvator.limn

import java.util.{List => JList}

import scala.jdk.CollectionConverters._
import scala.collection.mutable.ListBuffer
import com.alvator.arch.logging.SLF4J
import com.alvator.arch.LoggingHelper

object Dependency2 extends SLF4J with LoggingHelper {

  def order(list: JList[IndexingPolygon]) = orderPS(list.asScala.toList).asJava

  def orderPS(ps: List[IndexingPolygon]): List[IndexingPolygon] = {
    val rps = ps.map(p => RP(p))
    rps.foreach { rp =>
      // Every pair is compared, so building dependencies takes quadratically many sort calls.
      rp.dependencies ++= rps.filter { p2 =>
        PolygonSorter2.sort(rp, p2) == PolygonSorter2.AHEAD
      }
    }
    val done = new ListBuffer[RP]
    val todo = new ListBuffer[RP] ++= rps
    var justDone: Seq[RP] = Nil
    while (!todo.isEmpty) {
      // Each round subtracts only the previous round's extractions, but every remaining RP is
      // checked each round, so the removals accumulate over rounds.
      val (extract, _) = todo.partition(isSatisfied(justDone, _))
      if (extract.isEmpty) {
        debug("force polygon to break cycle")
        // Picks the first RP with the smallest zpos.
        var min = todo.iterator.next
        var zPos = min.zpos
        for (d <- todo) {
          val test = d.zpos
          if (test < zPos) { zPos = test; min = d; }
        }
        extract += min
      }
      done ++= extract
      todo --= extract
      justDone = extract.toSeq
    }
    done.map(rp => rp.p).toList
  }

  private def isSatisfied(done: Seq[RP], rp: RP) = {
    rp.dependencies --= done
    rp.dependencies.isEmpty
  }
}
