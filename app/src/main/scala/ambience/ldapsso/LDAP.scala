/*
 * Runs JNDI LDAP searches and reshapes each result into a name plus a list of string values.
 * search turns a SearchRequest into SearchControls and a filter, then doSearch collects one page
 * of results, passes each through the Focus-selected function, and follows paged-result cookies by
 * recursing. The focus functions parse distinguished names with Id and keep only chosen RDN
 * values. A single LdapContext is shared across the recursion, and its request controls are
 * overwritten for each follow-up page.
 */
package ambience.ldapsso

import java.util.concurrent.atomic.AtomicInteger

import ambience.ldapsso.ControlBuilder._
import com.alvator.arch.LoggingHelper2

import javax.naming.directory.{SearchControls, SearchResult}
import javax.naming.ldap._
import scala.jdk.CollectionConverters._

object LDAP extends LoggingHelper2 {
  val SubtreeSearchMode = "subtree"
  val ObjectSearchMode = "object"
  val OneLevelSearchMode = "one-level"

  /**
   * Shared counter that tags each request and its response in the log with the same id.
   */
  val serialId = new AtomicInteger(0)

  /**
   * When filter is None, search uses a presence filter on returnAttr, e.g. returnAttr "member"
   * gives "member=*".
   */
  case class SearchRequest(name: String, mode: String = SubtreeSearchMode, filter: Option[String] = None, returnAttr: String, focus: Focus = Focus(None, None))

  case class SearchResponse(items: List[SearchResponseItem]) {
    /**
     * Caps the log text at 200 characters: the first 197 characters followed by "...".
     */
    override def toString: String = {
      val all = scala.runtime.ScalaRunTime._toString(this)
      if (all.length > 200) {
        all.take(197) + "..."
      } else all
    }
  }

  case class Focus(left: Option[String], right: Option[String])
  case class SearchResponseItem(name: String, values: List[String])

  // Core model representing LDAP IDs
  object Id {
    /**
     * LdapName lists RDNs from right to left, so "cn=a,ou=b,dc=c" yields parts dc=c, ou=b, cn=a in
     * that order.
     */
    def parse(s: String): Id = {
      val rdns = new LdapName(s).getRdns.asScala.toList
      Id(
        rdns.map { rdn =>
          // RDN values in ID may be escaped, for example to deal with the ',' char inside parts of an ID
          // the correct treatement requires us to use Rdn.unescapeValue()
          IdPart(rdn.getType, Rdn.unescapeValue(rdn.getValue.toString).toString)
        }
      )
    }
  }

  case class Id(parts: List[IdPart]) {
    /**
     * Returns every value whose attribute name matches case-insensitively, in parts order; empty
     * if none match.
     */
    def part(name: String): List[String] = parts.filter(i => i.name.equalsIgnoreCase(name)).map(_.value)

    override def toString() = {
      parts.map(i => s"${escape(i.name)}=${escape(i.value)}").mkString(",")
    }

    // Escapes DN special characters in an RDN name or value
    def escape(s: String): String =
    // - The "\" replacement must come first.
    //      (else "\\+" would become "\\\+" and then "\\\\+" )
      s
        .replace("\\", "\\\\")
        .replace(",", "\\,")
        .replace("=", "\\=")
        .replace("#", "\\#")
        .replace("+", "\\+")
        .replace(">", "\\>")
        .replace("<", "\\<")
        .replace(";", "\\;")
        .replace("\"", "\\\"")
  }

  case class IdPart(name: String, value: String)

  def search(cxt: LdapContext, req: SearchRequest, debug: Boolean): SearchResponse = {
    val myId = serialId.getAndIncrement()
    log.info(s"request($myId): $req")
    val sc = new SearchControls()

    // An unknown mode is only logged, and the search runs with the SearchControls default scope.
    req.mode match {
      case SubtreeSearchMode => sc.setSearchScope(SearchControls.SUBTREE_SCOPE)
      case ObjectSearchMode => sc.setSearchScope(SearchControls.OBJECT_SCOPE)
      case OneLevelSearchMode => sc.setSearchScope(SearchControls.ONELEVEL_SCOPE)
      case x => log.warn(s"Unknown search mode: $x")
    }
    // An explicit filter replaces the presence filter, and only returnAttr is requested either
    // way.
    val filter = req.filter.getOrElse(s"${req.returnAttr}=*")

    sc.setReturningAttributes(Array(req.returnAttr))

    val ret = SearchResponse(doSearch(cxt, myId, req.name, filter, sc, req.focus, debug))
    log.info(s"response($myId): $ret")
    ret
  }

  def doSearch(cxt: LdapContext, myId: Int, reqName: String, filter: String, sc: SearchControls,
               focus: Focus, debug: Boolean): List[SearchResponseItem] = {
    // The enumeration is fully consumed here, before the response controls are read below.
    val items = cxt.search(reqName, filter, sc).asScala.toList

    if (debug) {
      log.info(s"doSearch $myId $reqName $filter $focus = ${items.mkString("\n")}")
    }

    val ff = focusFn(focus)
    val out1: List[SearchResponseItem] = items.flatMap { (result: SearchResult) =>
      val name = result.getNameInNamespace
      val attrs = result.getAttributes.getAll.asScala.toList
      val values = attrs.flatMap(_.getAll.asScala.toList.map(_.toString))
      ff(SearchResponseItem(name, values))
    }

    // Each response control with a non-empty cookie sets new request controls on the shared
    // context and fetches the next page recursively. Those pages are appended after this one, and
    // paging stops when no cookie remains.
    val out2 = if (PagingEnabled) {
      val controls = getPagedResponseControls(cxt)
      log.info(s"search($myId) received ${controls.size} PagedResponseControls")
      controls.filter(c => Option(c.getCookie).exists(_.nonEmpty)).flatMap { control =>
        cxt.setRequestControls(controlsWithCookie(control.getCookie))
        doSearch(cxt, myId, reqName, filter, sc, focus, debug)
      }
    } else Nil

    out1 ++ out2
  }

  def getPagedResponseControls(cxt: LdapContext): List[PagedResultsResponseControl] = {
    // A null response-control array is treated as empty.
    val controls = Option(cxt.getResponseControls).getOrElse(Array.empty[Control]).toList
    controls.collect { case c: PagedResultsResponseControl => c }
  }

  /**
   * Chooses the per-item transform from whichever Focus sides are set; with neither set, items
   * pass through unchanged.
   */
  def focusFn(f: Focus): SearchResponseItem => Option[SearchResponseItem] = {
    (f.left, f.right) match {
      case (Some(left), Some(right)) => focus(left, right)
      case (Some(left), None) => focusLeft(left)
      case (None, Some(right)) => focusRight(right)
      case _ => sri => Some(sri)
    }
  }

  /**
   * For name "cn=g1,ou=x" and value "uid=bob,ou=p", focus("cn","uid") gives
   * SearchResponseItem("g1", List("bob")). The item is dropped when its name has no left
   * attribute, and a value with no right attribute is skipped.
   */
  def focus(left: String, right: String)(sri: SearchResponseItem): Option[SearchResponseItem] = {
    val id = Id.parse(sri.name)
    id.part(left).lastOption.map { k =>
      val v = sri.values.flatMap { v =>
        val id = Id.parse(v)
        id.part(right).lastOption
      }
      SearchResponseItem(k, v)
    }
  }

  /**
   * Replaces the name with the last-listed matching RDN value and keeps the values unchanged, or
   * drops the item when the name has no left attribute.
   */
  def focusLeft(left: String)(sri: SearchResponseItem): Option[SearchResponseItem] = {
    val id = Id.parse(sri.name)
    id.part(left).lastOption.map { k =>
      SearchResponseItem(k, sri.values)
    }
  }

  /**
   * Keeps the name, but drops the whole item when no value contains the right attribute.
   */
  def focusRight(right: String)(sri: SearchResponseItem): Option[SearchResponseItem] = {
    val vs = sri.values.flatMap { v =>
      val id = Id.parse(v)
      id.part(right).lastOption
    }
    if (vs.nonEmpty)
      Some(SearchResponseItem(sri.name, vs))
    else None
  }

}
