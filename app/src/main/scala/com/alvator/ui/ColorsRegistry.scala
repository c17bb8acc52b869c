/*
 * Keeps a process-wide list of color suppliers and merges their named colors into one
 * name-to-color map whenever one is asked for.
 */
package com.alvator.ui

import scala.collection.mutable.ListBuffer

import monix.eval.Task
import monix.reactive.Observable

object ColorsRegistry {
  final case class NamedColor(name: String, color: Color)
  trait ColorSupplier { def getAll: Observable[NamedColor] }

  private val suppliers = new ListBuffer[ColorSupplier]

  def register(s: ColorSupplier): Unit = {
    // A supplier that is already registered is not added again, so its colors are not fetched
    // twice.
    if (suppliers.contains(s) == false)
      suppliers += s
  }

  def getAll: Task[Map[String, Color]] =
    for {
      // Suppliers are read when the Task runs, not when it is built; if a name repeats, toMap
      // keeps the last entry seen.
      ncs <- Observable.fromIterable(suppliers).flatMap(_.getAll).toListL
    } yield (ncs map (nc => nc.name -> nc.color)).toMap
}
