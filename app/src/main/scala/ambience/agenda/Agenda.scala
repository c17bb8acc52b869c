package ambience.agenda

import scala.util.Try

import io.circe.Json

/** The things the agenda schedules: items that call a listener at a given minute. */
object Agenda {
  final case class ListenerId(value: String)

  final case class ItemId(value: String)

  /** A scheduled call: at minute `when`, the listener `listenerId` runs with `state`. */
  final case class Item(id: ItemId, when: EpochMinute, listenerId: ListenerId, state: Json)

  final case class Result(value: Json)

  final case class Listener(listenerId: ListenerId, onRun: Item => Try[Result])

  /** Minutes since 1970-01-01T00:00Z. */
  final case class EpochMinute(value: Long) {
    def addMinutes(minutes: Int): EpochMinute = EpochMinute(value + minutes)
    def addHours(hours: Int): EpochMinute     = EpochMinute(value + hours * 60L)
  }

  object EpochMinute {
    def now: EpochMinute = fromMillis(System.currentTimeMillis)
    def fromMillis(ms: Long): EpochMinute = EpochMinute(ms / 60000L)
  }
}
