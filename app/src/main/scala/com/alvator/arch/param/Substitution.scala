package com.alvator.arch.param

/**
 * Filling `${name}` places of a text. A place with no name (`${#any text}`) takes no value: it is
 * a comment, and stripComments removes it.
 */
object Substitution {

  /** The template with each named place replaced by its value from values, or its default. */
  def substitute(template: String, values: Map[String, String]): String =
    Template(template).substitute(values.get)

  /** The text less its comment places `${#...}`; a place left open stays as it is. */
  def stripComments(text: String): String = {
    if (text == null || text.indexOf("${#") < 0) text
    else {
      val out = new StringBuilder
      var i = 0
      while (i < text.length) {
        val start = text.indexOf("${#", i)
        if (start < 0) {
          out.append(text, i, text.length)
          i = text.length
        } else {
          var j = start + 3
          while (j < text.length && text.charAt(j) != '}') j += (if (text.charAt(j) == '\\') 2 else 1)
          if (j >= text.length) {
            out.append(text, i, text.length)
            i = text.length
          } else {
            out.append(text, i, start)
            i = j + 1
          }
        }
      }
      out.toString
    }
  }
}
