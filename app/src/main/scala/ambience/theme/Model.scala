package ambience.theme

import io.circe.generic.auto._

/**
 * The theme model. Everything about themes should be captured here so that the
 * interplay between the various components can be as easy as possible.
 */
object Model {

  /**
   * Code dictating the status of a theme: either as a return code for its
   * existence, operations on it, or when attempting to persist changes to it.
   */
  sealed trait IOCode

  /**
   * Success is the only non-failure code; IOCode is sealed, so adding a code makes existing
   * matches non-exhaustive.
   */
  case object Success extends IOCode

  case object NotOwner extends IOCode

  case object AlreadyExists extends IOCode

  case object NotFound extends IOCode

  case object AccessDenied extends IOCode

  case object InvalidName extends IOCode

  case object InvalidContent extends IOCode

  /**
   * Also what toIOCode returns for undecodable JSON, so callers cannot tell it apart from a sent
   * MarshallingError.
   */
  case object MarshallingError extends IOCode

  object IO {
    // JSON that cannot be decoded into an IOCode is reported as a marshalling error
    def toIOCode(json: String): IOCode = Pickler.read[IOCode](json).getOrElse(MarshallingError)
  }
}
