package ambience.theme

/**
 * AnyVal gives a distinct type, usually with no runtime allocation; any string is accepted.
 */
final case class FileId(value: String) extends AnyVal
