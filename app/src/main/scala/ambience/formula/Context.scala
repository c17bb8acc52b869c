package ambience.formula

/** Where a formula's identifiers get their values. */
trait Context {
  def lookUpIdentifier(id: Parser.Identifier): Option[Data.Value]
}
