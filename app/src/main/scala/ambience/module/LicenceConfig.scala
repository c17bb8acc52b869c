package ambience.module

import java.time.LocalDate

import com.typesafe.config.Config

/** The licence settings (`ambience.licence`). */
class LicenceConfig(val config: Config)

object LicenceConfig {
  val ExpiryDateKey = "expiry-date"

  /** The licence's expiry date (`expiry-date`, ISO yyyy-MM-dd), when it has one. A
   * malformed date throws rather than reading as none. */
  def getExpiryDate(config: Config): Option[LocalDate] =
    if (config.hasPath(ExpiryDateKey)) Some(LocalDate.parse(config.getString(ExpiryDateKey).trim))
    else None
}
