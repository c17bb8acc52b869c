package com.alvator.arch.info

/**
 * Identifies the current run of the program.
 */
trait RunInfo {
  def runId: Int
}
