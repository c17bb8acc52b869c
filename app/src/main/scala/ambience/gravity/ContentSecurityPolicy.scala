/*
 * Adds a Content-Security-Policy header to HTML responses that lack one, picking the header by
 * matching the request path against an ordered rule list. Configured entries of the form
 * "pattern:name" are resolved through a map of named policy values, and an empty pattern matches
 * every path. Rules registered at runtime are spliced in before the first match-all configured
 * rule, and the first matching rule decides.
 */
package ambience.gravity

import ambience.module.CoreRoute
import com.alvator.arch.{Elixir, Glob, GlobMatcher, LoggingHelper2}
import com.alvator.arch.util.ConfigUtil._
import com.alvator.gravity.Gravity.{Header, Path}
import com.alvator.gravity.{Gravity => Gx, GravityRequest, GravityResponse}
import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

object ContentSecurityPolicy extends LoggingHelper2 {
  val HeaderKey: String = "Content-Security-Policy"

  sealed trait Rule {
    def id: String

    def isAll: Boolean
    def matches(pathString: String): Boolean
    def choice: Option[Header]
  }

  final case class StringRule(test: String, choice: Option[Header]) extends Rule {
    override def id: String = test

    override def isAll: Boolean = false
    override def matches(pathString: String): Boolean = pathString == test
  }

  final case class GlobRule(glob: Glob, choice: Option[Header]) extends Rule {
    override def id: String = glob.content

    override def isAll: Boolean = false
    override def matches(pathString: String): Boolean = GlobMatcher.matches(pathString, glob)
  }

  final case class AllRule(choice: Option[Header]) extends Rule {
    override def id: String = ""

    override def isAll: Boolean = true
    override def matches(pathString: String): Boolean = true
  }

  val CSPMapKey: String = "ambience.web.content-security-policy"
  val HTMLCSPKey: String = "ambience.web.html-csp"

  lazy val config: Config = Elixir.get[Config]

  lazy val CSPMap: Map[String, Header] =
    getStringMap(config, CSPMapKey).map { case (k, v) => k -> Header(HeaderKey, v) }

  lazy val HTMLCSP: List[Rule] =
    config.getStringList(HTMLCSPKey).asScala.toList.flatMap(buildRule)

  /**
   * Prefix holds the configured rules before the first AllRule and Suffix holds the rest, so for
   * [a, b, all, c] custom rules land between b and all.
   */
  lazy val Prefix: List[Rule] = HTMLCSP.takeWhile(!_.isAll)

  lazy val Suffix: List[Rule] = HTMLCSP.drop(Prefix.length)

  private val custom: scala.collection.mutable.ListBuffer[Rule] =
    new scala.collection.mutable.ListBuffer[Rule]()

  /**
   * Rebuilt in full by register and unregister; getHeader reads only this list.
   */
  private var dynamicCSP: List[Rule] = HTMLCSP

  def register(rule: Rule): Unit = {
    /*
     * This can only work for the 'Content-Security-Policy' header.
     */
    val headerName = rule.choice.map(_.name).getOrElse(HeaderKey)

    // A rule naming any other header is dropped without a warning.
    if (headerName == HeaderKey) {
      custom += rule
      dynamicCSP = Prefix ::: custom.toList ::: Suffix
    }
  }

  def unregister(ruleId: String): Unit = {
    // Removes only the first custom rule with that id; configured rules cannot be removed.
    custom.find(_.id == ruleId).foreach { r => custom -= r }
    dynamicCSP = Prefix ::: custom.toList ::: Suffix
  }

  def getCustomRules(): List[Rule] = custom.toList

  def apply(handler: Gx.Handler): Gx.Handler =
    (request: GravityRequest) =>
      for (response <- handler(request)) yield {
        // A CSP header already set by the wrapped handler is kept as is.
        if (CoreRoute.isHtml(request) && !hasCSP(response)) {
          getHeader(request.path) match {
            case Some(h) => response.withHeader(h)
            case None    => response
          }
        }
        else response
      }

  def hasCSP(response: GravityResponse): Boolean =
    response.headers.items.exists(_.name == HeaderKey)

  def buildRule(s: String): Option[Rule] = {
    val idx = s.lastIndexOf(":")

    if (idx >= 0) {
      val name = s.substring(idx+1).trim

      CSPMap.get(name) match {
        case Some(choice) =>
          // An empty configured value gives a rule that matches but adds no header.
          val optChoice = if (choice.value.nonEmpty) Some(choice) else None
          val part = s.substring(0, idx).trim

          if (part.isEmpty) Some(AllRule(optChoice))
          else if (isGlob(part)) Some(GlobRule(Glob(part), optChoice))
          else Some(StringRule(part, optChoice))
        case None =>
          log.warn(s"Unknown CSP name: $name")
          None
      }
    }
    else {
      log.warn(s"Can't parse CSP Rule: $s")
      None
    }
  }

  def isGlob(s: String) = s.contains("*") || s.contains("?")

  def getHeader(path: Path): Option[Header] = {
    val pathString = path.toString

    // Because find stops at the first match, a matching rule with no header ends the search and no
    // header is added.
    dynamicCSP.find(_.matches(pathString)).flatMap(_.choice)
  }
}
