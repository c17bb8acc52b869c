/*
 * Empties the body of 4xx responses when the config flag is set; all other responses pass through
 * unchanged.
 */
package com.alvator.gravity

import com.alvator.arch.Elixir
import com.typesafe.config.Config

object Discard4xxResponseBody {
  import com.alvator.arch.DataBytes

  /**
   * Read from config once, on first access.
   */
  lazy val Enabled: Boolean = Elixir.get[Config].getBoolean("elixir.gravity.discard-4xx-response-body")

  def apply(response: GravityResponse): GravityResponse = if (Enabled) {
    val code = response.status.code
    if (code >= 400 && code < 500) {
      response.copy(body = DataBytes.empty)
    } else response
  } else response
}
