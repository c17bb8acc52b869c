package com.alvator.arch.job

/** One fact a job reports about its run (pages made, MIME type, ...). */
trait JobEntry

/** The number of pages a report job rendered. */
class JobPageCount(count: Int) extends JobEntry {
  def pages(): Int = count

  override def toString: String = s"JobPageCount($count)"
}

object JobPageCount {
  def apply(pages: Int): JobPageCount = new JobPageCount(pages)
}
