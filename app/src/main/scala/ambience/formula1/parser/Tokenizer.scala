/*
 * Splits the trimmed text into tokens lazily, as an Iterator. Each next() picks a branch by the
 * character at idx and moves idx past the token it returns. Whitespace is skipped; quoted strings,
 * identifiers, digit-and-dot runs and other single characters each become their own token type,
 * and remainder() shows the unread text from the same idx.
 */
package ambience.formula1.parser

class Tokenizer(val textIn: String) extends Iterator[Tokenizer.Token] {

  import Tokenizer._

  var idx: Int = 0

  val text: String = textIn.trim()
  val len: Int = text.length

  override def hasNext: Boolean = idx < len

  override def next(): Token = {
    val ch = text.charAt(idx)
    if (Character.isWhitespace(ch)) {
      idx += 1
      // Because text is trimmed, any inner whitespace run ends before a non-whitespace character,
      // so this loop stays in bounds.
      while (Character.isWhitespace(text.charAt(idx))) {
        idx += 1
      }
      next()
    } else if (ch == '\"') {
      var j = idx + 1
      val sb = new StringBuilder
      var stop = false
      while (j < len && !stop) {
        val ch2 = text.charAt(j)
        if (ch2 == '\"') {
          stop = true
        } else if (ch2 == '\\') {
          // A backslash appends the next character as is, so \" adds a quote without ending the
          // string.
          j += 1
          if (j < len) sb.append(text.charAt(j))
          j += 1
        } else {
          sb.append(ch2)
          j += 1
        }
      }
      val token = sb.toString()
      // Skips the closing quote; an unterminated string runs to the end, and min keeps idx at len.
      idx = math.min(j + 1, len)
      StringToken(token)
    } else if (Character.isJavaIdentifierStart(ch)) {
      var j = idx + 1
      while (j < len && Character.isJavaIdentifierPart(text.charAt(j))) {
        j += 1
      }
      val token = text.substring(idx, j)
      idx = j
      IdentifierToken(token)
    } else if (Character.isDigit(ch)) {
      var j = idx + 1
      // Dots are accepted anywhere, so "1.2.3" becomes one NumberToken.
      while (j < len && isDigitOrDot(text.charAt(j))) {
        j += 1
      }
      val token = text.substring(idx, j)
      idx = j
      NumberToken(token)
    } else {
      idx += 1
      CharToken("" + ch)
    }
  }

  /**
   * Returns the part of the text that can still be
   * returned from hasNext and next.
   *
   * Note: There may be whitespace at the beginning
   * of the remaining text.
   */
  def remainder(): String  = {
    text.substring(idx)
  }

  private def isDigitOrDot(ch: Char): Boolean = Character.isDigit(ch) || ch == '.'
}

object Tokenizer {
  trait Token {
    def s: String
  }
  case class StringToken(s: String) extends Token
  case class IdentifierToken(s: String) extends Token
  case class NumberToken(s: String) extends Token
  case class CharToken(s: String) extends Token { require (s.length == 1, "s is " + s) }
}
