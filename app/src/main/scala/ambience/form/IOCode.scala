package ambience.form

/**
 * Sealed, so every IOCode case lives in this file and matches over it can be checked for
 * exhaustiveness.
 */
sealed trait IOCode
object IOCode {
  /* Operation succeeded */
  case object Success extends IOCode
  /* Operation failed , Not owner of resource */
  case object NotOwner extends IOCode
  case object AlreadyExists extends IOCode
  /* Operation failed , Resource not found */
  case object NotFound extends IOCode
  case object AccessDenied extends IOCode
  /* Operation failed , Name doesn't follow rules */
  case object InvalidName extends IOCode
  /* Operation failed , Content invalid */
  case object InvalidContent extends IOCode
  /* Operation failed , Internal error marshalling  */
  case object MarshallingError extends IOCode
}
