/*
 * Value class wrapping the raw repository address string that RepoBranch uses.
 */
package ambience
package repository
package git

final case class Repository(value: String) extends AnyVal
