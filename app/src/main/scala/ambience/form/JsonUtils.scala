/*
 * Declares the singleton object JsonUtils in this package; it has no members.
 */
package ambience.form

object JsonUtils
