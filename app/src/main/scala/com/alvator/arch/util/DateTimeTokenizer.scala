/*
 * Turns a pattern into tokens in pattern order: each is either a run of one pattern letter tagged
 * by its TokenType, or a Text token holding the literal characters between runs. tokenize walks
 * the pattern once and collects literal characters in a buffer. That buffer is flushed as one Text
 * token before each letter run and at the end.
 */
package com.alvator.arch.util

/**
 * Splits a date/time pattern in the java.text.SimpleDateFormat form into tokens: runs of one
 * pattern letter (y, M, d, H/h/k/K, m, s, a, E, w) and literal text (quoted with ' or any other
 * character; '' is a quote).
 */
object DateTimeTokenizer {

  case class TokenType(name: String)

  object TokenType {
    val Year = TokenType("Year")
    val Month = TokenType("Month")
    val Day = TokenType("Day")
    val Hours = TokenType("Hours")
    val Minutes = TokenType("Minutes")
    val Seconds = TokenType("Seconds")
    val Text = TokenType("Text")
    val AmPm = TokenType("AmPm")
    val DayOfWeek = TokenType("DayOfWeek")
    val WeekOfYear = TokenType("WeekOfYear")
  }

  case class Token(tokType: TokenType, token: String) {
    def length: Int = token.length
  }

  import TokenType._

  /**
   * Several letters share a type: y, Y and u are all Year, and the four hour letters are all
   * Hours; any other character is literal text.
   */
  private def letterType(c: Char): Option[TokenType] = c match {
    case 'y' | 'Y' | 'u' => Some(Year)
    case 'M' | 'L' => Some(Month)
    case 'd' => Some(Day)
    case 'H' | 'h' | 'k' | 'K' => Some(Hours)
    case 'm' => Some(Minutes)
    case 's' => Some(Seconds)
    case 'a' => Some(AmPm)
    case 'E' => Some(DayOfWeek)
    case 'w' => Some(WeekOfYear)
    case _ => None
  }

  def tokenize(pattern: String): List[Token] = {
    val tokens = List.newBuilder[Token]
    val text = new StringBuilder
    def flushText(): Unit = if (text.nonEmpty) { tokens += Token(Text, text.toString); text.clear() }
    var i = 0
    while (i < pattern.length) {
      val c = pattern.charAt(i)
      if (c == '\'') {
        // Two quotes in a row outside a quoted section give one literal quote.
        if (i + 1 < pattern.length && pattern.charAt(i + 1) == '\'') {
          text += '\''
          i += 2
        } else {
          var j = i + 1
          var closed = false
          while (j < pattern.length && !closed) {
            if (pattern.charAt(j) == '\'') {
              if (j + 1 < pattern.length && pattern.charAt(j + 1) == '\'') { text += '\''; j += 2 }
              else { closed = true; j += 1 }
            } else { text += pattern.charAt(j); j += 1 }
          }
          // A quote that is never closed takes the rest of the pattern as text, e.g. "HH'h" gives
          // Hours "HH" then Text "h".
          i = j
        }
      } else letterType(c) match {
        case Some(t) =>
          flushText()
          var j = i
          // A run stops at a different letter, even one of the same type, so "Hh" gives two Hours
          // tokens.
          while (j < pattern.length && pattern.charAt(j) == c) j += 1
          tokens += Token(t, pattern.substring(i, j))
          i = j
        case None =>
          text += c
          i += 1
      }
    }
    flushText()
    tokens.result()
  }
}
