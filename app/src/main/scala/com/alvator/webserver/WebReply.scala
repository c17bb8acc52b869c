package com.alvator.webserver

import scala.util.matching.Regex

import com.alvator.webserver.I18N.Language

object WebReply {
  type PFSS = PartialFunction[String, String]

  /**
   * Another source of web content, asked before the tree, in the order added (themes supply their
   * files this way).
   */
  trait Supplier {
    def content(path: String, language: Language): Option[String]
  }

  val Placeholder: Regex = """\$\{([^}]+)\}""".r
}

/**
 * Builds pages from the templates of a web tree.
 */
class WebReply(webTree: WebTree) {
  import WebReply._

  @volatile private var suppliers: List[Supplier] = Nil

  def addSupplier(supplier: Supplier): Unit = synchronized {
    suppliers = suppliers :+ supplier
  }

  def content(path: String, language: Language): Option[String] =
    suppliers.iterator.flatMap(_.content(path, language)).nextOption() orElse webTree.content(path, language)

  /**
   * The template at path with each ${key} replaced, in one pass, by lookup(key); where lookup has
   * no value and the tree holds a file named key, by that file's content; else left as it is. None
   * when there is no template at path.
   */
  def buildHtml(path: String, language: Language, lookup: PFSS): Option[String] =
    content(path, language).map { template =>
      Placeholder.replaceAllIn(template, m => {
        val key = m.group(1)
        val value = lookup.lift(key) orElse Option.when(webTree.exists(key))(content(key, language)).flatten
        Regex.quoteReplacement(value.getOrElse(m.matched))
      })
    }
}
