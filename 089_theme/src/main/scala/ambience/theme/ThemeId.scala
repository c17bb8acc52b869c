package ambience.theme

/**
 * Extends AnyVal, so it usually stays an unboxed String at runtime.
 */
final case class ThemeId(
  value: String
) extends AnyVal
