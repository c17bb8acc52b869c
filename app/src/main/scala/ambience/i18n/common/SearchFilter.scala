/*
 * Holds a key string and two flags, defaulting to empty and false.
 */
package ambience.i18n.common

final case class SearchFilter(key: String = "", master: Boolean = false, translation: Boolean = false)
