/*
 * Gives a branch name its own value type, kept as a plain String at runtime where possible.
 */
package ambience
package repository
package git

final case class Branch(value: String) extends AnyVal
