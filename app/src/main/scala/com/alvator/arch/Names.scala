package com.alvator.arch

/**
 * A user or group name in a list of principals.
 */
final case class Name(value: String)

/**
 * A set of principal names, written as one string with the names separated by white space; a name
 * holding white space or a quote is written in double quotes, with \" and \\ inside.
 */
final case class Names(values: Set[Name])

object Names {
  def toString(names: Names): String =
    names.values.toList.map(_.value).sorted.map(quote).mkString(" ")

  private def quote(s: String): String =
    if (s.nonEmpty && !s.exists(c => c.isWhitespace || c == '"')) s
    else "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

/**
 * Reads the string form of Names; an unclosed quote is an error.
 */
object NamesParser {
  def apply(s: String): Either[String, Names] = {
    val names = Set.newBuilder[Name]
    val sb = new StringBuilder
    var i = 0
    val len = if (s == null) 0 else s.length
    var error: Option[String] = None
    while (i < len && error.isEmpty) {
      val c = s.charAt(i)
      if (c.isWhitespace) i += 1
      else if (c == '"') {
        sb.clear()
        i += 1
        var closed = false
        while (i < len && !closed) {
          val d = s.charAt(i)
          if (d == '\\' && i + 1 < len) { sb.append(s.charAt(i + 1)); i += 2 }
          else if (d == '"') { closed = true; i += 1 }
          else { sb.append(d); i += 1 }
        }
        if (closed) names += Name(sb.toString)
        else error = Some(s"unclosed quote in: $s")
      } else {
        val start = i
        while (i < len && !s.charAt(i).isWhitespace) i += 1
        names += Name(s.substring(start, i))
      }
    }
    error.toLeft(Names(names.result()))
  }
}
