/*
 * Defines a streaming XML output contract, and can replay a whole Elem tree through its own event
 * methods.
 */
package com.alvator.arch.xml

import scala.xml.{Atom, Elem, Text}

trait ISAXOut {
  def startDocument(): Unit
  def startElement(name: String): Unit
  def startElement(name: String, attrs: Map[String,String]): Unit
  def startElement(e: Elem): Unit
  def characters(s: String): Unit
  def endElement(name: String): Unit
  def endElement(e: Elem): Unit
  def endDocument(): Unit
  
  /**
   * Depth-first, this emits start, then child events, then end, in document order; comments and
   * processing instructions fall to the ignore case.
   */
  def tree(e: Elem): Unit = {
    startElement(e)
    for (n <- e.child) {
      n match {
        case ce: Elem => tree(ce)
        case Text(s)  => characters(s)
        case a: Atom[_] => characters(a.data.toString)
        case _        => //ignore
      }
    }
    endElement(e)
  }
}
