package ambience.form

/** What to display to the assessor */
final case class DataLens(value: String) extends AnyVal
