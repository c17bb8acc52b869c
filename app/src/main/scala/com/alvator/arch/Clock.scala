package com.alvator.arch

import java.time.ZoneId

trait Clock {
  /** Milliseconds since the epoch. */
  def now: Long
  def zoneId: ZoneId
}

object Clock {
  /** Callers write both `clock.now` and `clock.now()`. */
  extension (clock: Clock) def now(): Long = clock.now
}

object SystemClock extends Clock {
  def now: Long = System.currentTimeMillis()
  def zoneId: ZoneId = ZoneId.systemDefault()
}
