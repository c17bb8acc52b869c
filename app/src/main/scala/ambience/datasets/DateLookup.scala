/*
 * Resolves fixed placeholder strings to JSON year or year-month values from the injected clock in
 * the system default zone; run returns None for any other string, and pf lifts it into a partial
 * function so callers can check isDefinedAt before applying.
 */
package ambience.datasets

import java.time.{Instant, ZoneId}

import com.alvator.arch.Clock
import com.alvator.arch.Elixir.get
import io.circe.Json

object DateLookup {

  lazy val clock: Clock = get[Clock]

  private val pf: PartialFunction[String, Json] = Function.unlift(run)

  def apply(): PartialFunction[String, Json] = pf

  def run(s: String): Option[Json] = {
    // Lazy so unknown keys never read the clock; months are zero-padded and roll the year, so
    // lastYYYYMM in January gives the previous year followed by 12.
    lazy val now = Instant.ofEpochMilli(clock.now()).atZone(ZoneId.systemDefault())

    s match {
      case "elx-nextYYYY" => Some(Json.fromInt(now.getYear + 1))
      case "elx-currentYYYY" => Some(Json.fromInt(now.getYear))
      case "elx-lastYYYY" => Some(Json.fromInt(now.getYear - 1))

      case "elx-nextYYYYMM" => val next = now.plusMonths(1);
        Some(Json.fromString(f"${next.getYear}${next.getMonth.getValue}%02d"))
      case "elx-currentYYYYMM" => Some(Json.fromString(f"${now.getYear}${now.getMonth.getValue}%02d"))
      case "elx-lastYYYYMM" => val prev = now.minusMonths(1);
        Some(Json.fromString(f"${prev.getYear}${prev.getMonth.getValue}%02d"))

      case _ => None
    }
  }
}
