/*
 * Enumerates outcome codes as a sealed trait of case objects, so matches on IOCode get
 * exhaustiveness checking.
 */
package ambience
package cms

sealed trait IOCode

object IOCode {
  case object Success extends IOCode
  case object NotOwner extends IOCode
  case object AlreadyExists extends IOCode
  case object NotFound extends IOCode
  case object AccessDenied extends IOCode
  case object InvalidName extends IOCode
  case object InvalidContent extends IOCode
  case object MarshallingError extends IOCode
}
