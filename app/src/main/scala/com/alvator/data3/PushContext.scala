package com.alvator.data3

/**
 * The parameters and control of one push of data: a lookup of parameter values by name, with
 * substitution of ${...} placeholders, and an abort flag.
 */
trait PushContext extends PartialFunction[String, String] {
  def abort(): Unit

  def isAborted: Boolean

  def throb(): Unit

  def subContext(extras: Map[String, String]): PushContext

  def get(name: String): Option[String]

  def contains(name: String): Boolean

  def substitute(s: String): String
}
