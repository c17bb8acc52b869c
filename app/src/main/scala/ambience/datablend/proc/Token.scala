/*
 * Defines a sealed set of token kinds, plus a record pairing a regex with name and value fields
 * like those of Token.Pattern.
 */
package ambience
package datablend
package proc

import scala.util.matching.Regex

sealed trait Token extends Product with Serializable
object Token {
  case class Pattern(name: String, value: String) extends Token
  case class Word(s: String) extends Token
  case class Number(s: String) extends Token
}

case class PatternBuilder(pattern: Regex, name: String, value: String)
