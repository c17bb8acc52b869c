/*
 * Pairs one YMD with its list of LogItem entries.
 */
package ambience.task

final case class DailyLog(ymd: YMD, items: List[LogItem])
