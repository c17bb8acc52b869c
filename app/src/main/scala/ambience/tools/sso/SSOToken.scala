package ambience.tools.sso

/**
 * The sign-in token a request to a CMS site carried, if any.
 */
final case class SSOToken(value: String)
