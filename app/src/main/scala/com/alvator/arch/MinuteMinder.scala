package com.alvator.arch

/**
 * Records a process's activity: counters, load gauges and timings, reported once a minute.
 */
trait MinuteMinder {
  def bump(s: String): Unit
  def bump(s: String, i: Int): Unit
  def load(s: String): Unit
  def unload(s: String): Unit
  def gauge(s: String, value: Int): Unit
  def timing(s: String, elapsed: Long): Unit
  def doLoad[T](s: String)(fn: => T): T
}
