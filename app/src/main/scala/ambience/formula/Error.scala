package ambience.formula

/** Why a formula could not be parsed or calculated. */
final case class Error(msg: String)
