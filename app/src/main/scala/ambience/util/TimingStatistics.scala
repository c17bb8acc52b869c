package ambience
package util

/** A class to collect timing statistics. */
class TimingStatistics {

  import TimingStatistics.Results

  private var count: Long = 0L
  /**
   * Sentinel extremes are never exposed, because results is None until a sample arrives.
   */
  private var min: Long   = Long.MaxValue
  private var max: Long   = Long.MinValue
  private var sum: Long   = 0L

  /** Adds a sample value (negative values are ignored). */
  def add(ms: Long): Unit = if (ms >= 0) {
    count += 1
    sum += ms
    min = math.min(this.min, ms)
    max = math.max(this.max, ms)
  }

  /** Returns statistics for the values seen so far. */
  def results: Option[Results] =
    if (count > 0) Some(Results(count, min, max, sum))
    else None
}

/** Statistics helper. */
object TimingStatistics {

  /** Statistics results. */
  final case class Results(count: Long, min: Long, max: Long, sum: Long) {
    if (count == 0)
      throw new RuntimeException("TimingStatistics count cannot be 0")
    /**
     * Integer division truncates: sum 10 over count 4 gives 2.
     */
    lazy val avg: Long = sum / count
  }

  val OneMinute: Long = 60000L

  /** Formats given milliseconds as `?? ms`, `?? secs` or `?? mins, ?? secs`. */
  def toHuman(ms: Long): String =
    // Below 6000 ms stays in milliseconds: 5999 gives "5999 ms", 6000 gives "6 secs", 125000 gives
    // "2 mins, 5 secs".
    if (ms < 6000L) s"$ms ms"
    else if (ms < OneMinute) s"${ms / 1000} secs"
    else s"${ms / OneMinute} mins, ${ms % OneMinute / 1000} secs"
}
