package ambience

/** Reads and writes step settings (the steps' Info case classes) as JSON, derived from their fields. */
package object glue extends io.circe.generic.AutoDerivation
