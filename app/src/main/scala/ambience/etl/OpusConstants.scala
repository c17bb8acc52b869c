/*
 * Shared key strings, a check for characters banned in names, and a closed set of IO result codes.
 */
package ambience.etl

object OpusConstants {
  val ElxIdx = "_elxIdx"
  val ElxOutputMode = "elxOutputMode"

  /**
   * True for any listed character, e.g. ':' or '/'; letters, digits and spaces return false.
   */
  def BadNameChars(ch: Char): Boolean = ":;\\/$<>[]{}~`\"".contains(ch)

  sealed trait IOCode
  final case object Success extends IOCode
  final case object NotOwner extends IOCode
  final case object AlreadyExists extends IOCode
  final case object NotFound extends IOCode
  final case object AccessDenied extends IOCode
  final case object InvalidName extends IOCode
  final case object InvalidContent extends IOCode
  final case object MarshallingError extends IOCode
}
