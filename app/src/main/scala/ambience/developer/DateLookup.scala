/*
 * Maps fixed placeholder tokens to date values relative to the current time, taken from the
 * injected Clock and read in the system default zone. run returns None for any other string, and
 * apply exposes the same lookup as a partial function whose isDefinedAt reflects which tokens
 * match.
 */
package ambience.developer

import java.time.{Instant, ZoneId}

import com.alvator.arch.{Clock, Elixir}
import io.circe.Json

object DateLookup {
  lazy val clock = Elixir.get[Clock]

  def run(s: String): Option[Json] = {
    // Lazy, so the clock is only read when a token matches.
    lazy val now = Instant.ofEpochMilli(clock.now()).atZone(ZoneId.systemDefault())
    s match {
      case "elx-nextYYYY"      => Some(Json.fromInt(now.getYear + 1))
      case "elx-lastYYYYMM"    =>
        val lastMonth = now.minusMonths(1)
        // For example, January 2024 minus one month is December 2023, which gives "202312" with
        // the month padded to two digits.
        Some(Json.fromString(f"${lastMonth.getYear}${lastMonth.getMonth.getValue}%02d"))
      case "elx-currentYYYY"   => Some(Json.fromInt(now.getYear))
      case "elx-lastYYYY"      => Some(Json.fromInt(now.getYear - 1))
      case "elx-nextYYYYMM"    =>
        val nextMonth = now.plusMonths(1)
        Some(Json.fromString(f"${nextMonth.getYear}${nextMonth.getMonth.getValue}%02d"))
      case "elx-currentYYYYMM" => Some(Json.fromString(f"${now.getYear}${now.getMonth.getValue}%02d"))
      case _                   => None
    }
  }

  private val pf: PartialFunction[String, Json] = Function.unlift(run)

  def apply(): PartialFunction[String, Json] = pf

}
