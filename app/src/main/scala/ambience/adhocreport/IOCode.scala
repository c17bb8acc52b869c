/*
 * Closed set of result codes as case objects under a sealed trait, so a match over them can be
 * checked for exhaustiveness.
 */
package ambience.adhocreport

sealed trait IOCode

object IOCode:
  case object Success          extends IOCode
  case object NotOwner         extends IOCode
  case object AlreadyExists    extends IOCode
  case object NotFound         extends IOCode
  case object AccessDenied     extends IOCode
  case object InvalidName      extends IOCode
  case object InvalidContent   extends IOCode
  case object MarshallingError extends IOCode
