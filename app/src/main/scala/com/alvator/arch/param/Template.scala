package com.alvator.arch.param

import scala.collection.mutable.ListBuffer

/**
 * Text with ${...} placeholders: ${name}, ${name#type}, ${name#type#default}, ${name##default};
 * a name may carry dependencies as name<dep1,dep2>, and a name starting with "=" is a script.
 * Inside a placeholder a backslash keeps the next character ("\}", "\#").
 */
sealed abstract class Template(val value: String) {
  import Template._

  private lazy val places: List[Place] = parse(value)

  def hasParameters: Boolean = places.nonEmpty

  /**
   * Each placeholder becomes the value fn gives for its name (dependencies dropped, a script name
   * given with its "="), else its default, else the JVM system property of that name, else nothing.
   */
  def substitute(fn: String => Option[String]): String =
    if (value == null) null
    else if (places.isEmpty) value
    else {
      val sb = new StringBuilder
      var last = 0
      for (p <- places) {
        sb.append(value.substring(last, p.start))
        val found =
          if (p.isScript) fn(p.name)
          else fn(p.name).orElse(p.default).orElse(if (p.name.isEmpty) None else Option(System.getProperty(p.name)))
        found.foreach(sb.append)
        last = p.end
      }
      sb.append(value.substring(last))
      sb.toString
    }

  /**
   * The parameters the placeholders name, scripts left out; type and default are "" where not given.
   */
  def extractParameters: List[Parameter] =
    places.filterNot(_.isScript).map(p => Parameter(p.name, p.paramType, p.default.getOrElse(""), p.dependencies))

  def extractParameterSet: ParameterSet = ParameterSet.Empty + ParameterSet(extractParameters)
}

/** A template with placeholders. */
final class DynamicTemplate(value: String) extends Template(value) {
  def substitute(map: java.util.Map[String, String]): String = substitute(k => Option(map.get(k)))
}

object DynamicTemplate {
  def apply(value: String): DynamicTemplate = new DynamicTemplate(value)
}

/** A template without placeholders: its text as it is. */
final class StaticTemplate(value: String) extends Template(value)

object Template {
  def apply(value: String): Template =
    if (parse(value).nonEmpty) new DynamicTemplate(value) else new StaticTemplate(value)

  private val NamePattern = """^([^<]*)<(.*)>\s*$""".r

  private final case class Place(start: Int, end: Int, name: String, paramType: String, default: Option[String], dependencies: List[String]) {
    def isScript: Boolean = name.startsWith("=")
  }

  private def parse(s: String): List[Place] = {
    val out = ListBuffer[Place]()
    if (s != null) {
      var i = 0
      val len = s.length
      while (i < len - 1) {
        if (s.charAt(i) == '$' && s.charAt(i + 1) == '{') {
          // find the closing brace, a backslash keeping the next character
          var j = i + 2
          while (j < len && s.charAt(j) != '}') j += (if (s.charAt(j) == '\\') 2 else 1)
          if (j >= len) i = len
          else {
            out += place(i, j + 1, s.substring(i + 2, j))
            i = j + 1
          }
        } else i += 1
      }
    }
    out.toList
  }

  private def place(start: Int, end: Int, body: String): Place = {
    val parts = Array(new StringBuilder, new StringBuilder, new StringBuilder)
    var idx = 0
    var k = 0
    var stop = false
    while (k < body.length && !stop) {
      body.charAt(k) match {
        case '\\' =>
          k += 1
          if (k < body.length) parts(idx).append(body.charAt(k))
        case '#' =>
          idx += 1
          if (idx == parts.length) stop = true
        case c => parts(idx).append(c)
      }
      k += 1
    }
    val rawName = parts(0).toString.trim
    val default = if (idx > 1) Some(parts(2).toString) else None
    rawName match {
      case NamePattern(name, deps) if !rawName.startsWith("=") =>
        Place(start, end, name, parts(1).toString.trim, default, deps.split(",").toList)
      case _ =>
        Place(start, end, rawName, parts(1).toString.trim, default, Nil)
    }
  }
}
