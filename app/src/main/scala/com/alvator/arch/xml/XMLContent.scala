/*
 * Holds one XML element as raw text, a JDOM element or a scala.xml Elem, and converts between
 * these forms on request. Each content class stores one form and computes the other two afresh on
 * every call; the to* methods wrap the computed form in the matching class. Text is parsed with
 * SAXBuilder or a SAXParser. JDOM becomes text through XMLOutputter and becomes Scala by replaying
 * it as SAX events into SAXLoader. Scala becomes JDOM when XMLContent.toSAX walks the tree into a
 * JDOM SAXHandler. ElxFactoryAdapter and SAXLoader rebuild the Scala tree, keeping namespace
 * bindings on a scope stack that startDocument pushes and endDocument pops.
 */
package com.alvator.arch.xml

import java.io.{ByteArrayOutputStream, StringReader}

import com.alvator.jdom.{Element => JElement}
import com.alvator.jdom.input.{SAXBuilder, SAXHandler}
import com.alvator.jdom.output.{XMLOutputter, SAXOutputter}
import javax.xml.parsers.{SAXParser, SAXParserFactory}
import org.xml.sax.{Attributes, ContentHandler}
import org.xml.sax.ext.LexicalHandler
import org.xml.sax.helpers.{AttributesImpl, DefaultHandler}

import scala.xml._
import scala.xml.factory.XMLLoader
import scala.xml.parsing.NoBindingFactoryAdapter

trait XMLContent {
  def text: String
  def jdom: JElement
  def xml: Elem

  def copy: XMLContent
  def toJDOM: XMLContent
  def toScala: XMLContent
  def toText: XMLContent
}

class TextContent(val text: String) extends XMLContent {
  /**
   * Parses the text anew on every call with external general and parameter entities switched off;
   * only the root element is kept.
   */
  def jdom: JElement = {
    val sb = new SAXBuilder

    sb.setFeature("http://xml.org/sax/features/external-general-entities", false)
    sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    sb.build(new StringReader(text)).getRootElement
  }
  /**
   * Builds a fresh parser factory per call and also turns off external DTD loading (an Apache
   * parser feature) before handing the parser to scala.xml.XML.
   */
  def xml: Elem = {
    val f = SAXParserFactory.newInstance()

    f.setFeature("http://xml.org/sax/features/external-general-entities", false)
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    XML.withSAXParser(f.newSAXParser()).loadString(text)
  }

  /**
   * The stored String is immutable, so the same instance serves as the copy.
   */
  def copy: TextContent = this

  def toJDOM: XMLContent = new JDOMContent(jdom)
  def toScala: XMLContent = new ScalaContent(xml)
  def toText: XMLContent = this
}

class JDOMContent(val jdom: JElement) extends XMLContent {
  /**
   * Serializes into a byte buffer, and the bytes are then decoded as UTF-8.
   */
  def text: String = {
    val out = new XMLOutputter
    val baos = new ByteArrayOutputStream
    out.output(jdom, baos)
    new String(baos.toByteArray, "UTF-8")
  }
  /**
   * Replays the JDOM element as SAX events into a new SAXLoader, whose adapter assembles them;
   * value is read only after output has returned.
   */
  def xml: Elem = {
    val saxLoader = new SAXLoader
    val saxOut = new SAXOutputter(saxLoader)

    saxOut.output(jdom)
    saxLoader.value
  }

  /**
   * Gives a separate tree by a round trip: JDOM to Elem, then back to a newly built JDOM element.
   */
  def copy: JDOMContent = new JDOMContent(toScala.jdom)
  def toJDOM: XMLContent = this
  def toScala: XMLContent = new ScalaContent(xml)
  def toText: XMLContent = new TextContent(text)
}

class ScalaContent(val xml: Elem) extends XMLContent {
  def text: String = xml.toString
  /**
   * Feeds the Elem's SAX events into a JDOM SAXHandler and takes the root of the document it
   * builds.
   */
  def jdom: JElement = {
    val saxHandler = new SAXHandler

    XMLContent.toSAX(xml, saxHandler)
    saxHandler.getDocument.getRootElement
  }

  def copy: ScalaContent = this
  def toJDOM: XMLContent = new JDOMContent(jdom)
  def toScala: XMLContent = this
  def toText: XMLContent = new TextContent(text)
}

object XMLContent {
  def apply(s: String): TextContent = new TextContent(s)
  def apply(e: Elem): ScalaContent = new ScalaContent(e)
  def apply(e: JElement): JDOMContent = new JDOMContent(e)
  /**
   * Walks the node depth-first and turns each node kind into SAX events; pscope is the enclosing
   * scope, so only bindings new at an element get declared. Example: for <a
   * xmlns:p="u"><p:b/></a>, a declares p→u before its start, and b shares a's scope, so b declares
   * nothing.
   */
  def toSAX(
    x: Node,
    target: ContentHandler,
    pscope: NamespaceBinding = TopScope
  ): Unit = {
    // Comments reach only handlers that also implement LexicalHandler; for other handlers they are
    // dropped.
    val lexical: Option[LexicalHandler] =
      if (target.isInstanceOf[LexicalHandler])
        Some(target.asInstanceOf[LexicalHandler])
      else
        None

    target.startDocument()
    x match {
      case c: Comment =>
        lexical foreach { lh =>
          lh.comment(c.commentText.toCharArray, 0, c.commentText.length)
        }
      case a: Atom[_] =>
        val s = a.text

        target.characters(s.toCharArray, 0, s.length)
      // The reference goes out as its text in character data, not as a separate entity event.
      case e: EntityRef =>
        val s = e.text

        target.characters(s.toCharArray, 0, s.length)
      case p: ProcInstr =>
        target.processingInstruction(p.target, p.proctext)
      // A group has no element of its own; its nodes are emitted in order under the group's scope.
      case g: Group =>
        g.nodes foreach { c => XMLContent.toSAX(c, target, g.scope) }
      case _ =>
        val uri = x.namespace
        val localName = x.label
        val qName =
          // Example: prefix "p" and label "b" give "p:b"; a null prefix leaves just "b".
          Option(x.prefix) map { _ + ":" + localName } getOrElse localName
        val xscope = x.scope
        val atts = new AttributesImpl

        // Attributes are gathered first because SAX passes them in the startElement call itself.
        Option(x.attributes) foreach { toSAX(xscope, _, atts) }
        // Mappings open before startElement and close after endElement, so they bracket the
        // element and its children.
        startPrefix(xscope, pscope, target)
        target.startElement(uri, localName, qName, atts)
        x.child foreach { c => XMLContent.toSAX(c, target, xscope) }
        target.endElement(uri, localName, qName)
        endPrefix(xscope, pscope, target)
    }
    target.endDocument()
  }

  // Declares every binding of ns up to, but not including, stop.
  private def startPrefix(
    ns: NamespaceBinding,
    stop: NamespaceBinding,
    target: ContentHandler
  ): Unit = {
    // Uses reference equality, so only the very stop object ends the walk, not an equal copy.
    if (!(ns eq stop)) {
      target.startPrefixMapping(
        if (ns.prefix != null) ns.prefix else "",
        ns.uri
      )
      if (ns.parent != null) startPrefix(ns.parent, stop, target)
    }
  }
  /**
   * Walks the same chain as startPrefix and ends each mapping, stopping at stop or at a null
   * parent.
   */
  private def endPrefix(
    ns: NamespaceBinding,
    stop: NamespaceBinding,
    target: ContentHandler
  ): Unit = {
    if (!(ns eq stop)) {
      target.endPrefixMapping(if (ns.prefix != null) ns.prefix else "")
      if (ns.parent != null) endPrefix(ns.parent, stop, target)
    }
  }

  /**
   * Walks the attribute list recursively; entries with a null value, such as the list terminator,
   * add nothing. Prefixed keys get their URI from the element's scope, unprefixed keys get a null
   * URI, and all are typed CDATA.
   */
  private def toSAX(
    ns: NamespaceBinding,
    att: MetaData,
    atts: AttributesImpl
  ): Unit = {
    if (att.value != null) {
      val attValue = toString(att.value)

      att match {
        case a: PrefixedAttribute =>
          atts.addAttribute(
            ns.getURI(a.pre), a.key, a.pre + ":" + a.key,
            "CDATA", attValue
          )
        case a: UnprefixedAttribute =>
          atts.addAttribute(null, a.key, a.key, "CDATA", attValue)
        case _ =>
      }
    }
    if (att.hasNext) toSAX(ns, att.next, atts)
  }

  /**
   * Only atoms and entity refs add text; other nodes are skipped. Example: Text("a"),
   * EntityRef("amp"), Text("b") give "a&b".
   */
  private def toString(ns: Seq[Node]): String = {
    val sb = new StringBuilder

    ns foreach {
      _ match {
        case a: Atom[_] => sb.append(a.text)
        case e: EntityRef => sb.append(e.text)
        case _ =>
      }
    }
    sb.toString
  }
}

// Keeps namespace bindings reported through SAX prefix mappings on the scope stack.
class ElxFactoryAdapter extends NoBindingFactoryAdapter {
  /**
   * Pushes the new binding on top of the current scope, or on TopScope if the stack is empty;
   * empty prefix and URI become null, matching scala.xml's default prefix and no namespace.
   */
  override def startPrefixMapping(prefix: String, uri: String): Unit = {
    val ns = scopeStack.headOption getOrElse TopScope

    scopeStack ::= NamespaceBinding(
      (if (prefix == "") null else prefix),
      (if (uri == "") null else uri),
      ns
    )
  }
  /**
   * Pops exactly one scope, pairing with the push made for the same prefix.
   */
  override def endPrefixMapping(prefix: String): Unit = {
    scopeStack = scopeStack.drop(1)
  }
}

// SAX handler that builds a scala.xml.Elem by forwarding events to an ElxFactoryAdapter.
class SAXLoader extends DefaultHandler with XMLLoader[Elem] {
  /**
   * Namespace-aware parser with external entities off, used by XMLLoader's load methods; a SAX
   * replay into this handler does not use it.
   */
  override def parser: SAXParser = {
    val f = SAXParserFactory.newInstance()

    f.setNamespaceAware(true)
    f.setFeature("http://xml.org/sax/features/external-general-entities", false)
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    f.newSAXParser()
  }
  /**
   * One adapter per loader, so each SAXLoader builds a single tree.
   */
  val newAdapter: ElxFactoryAdapter = new ElxFactoryAdapter

  /**
   * Holds a result only after the events of a whole element have been delivered.
   */
  def value: Elem = newAdapter.rootElem.asInstanceOf[Elem]

  override def characters(ch: Array[Char], start: Int, length: Int): Unit = {
    newAdapter.characters(ch, start, length)
  }
  /**
   * Pops the TopScope base pushed by startDocument.
   */
  override def endDocument(): Unit = {
    newAdapter.scopeStack = newAdapter.scopeStack.drop(1)
  }
  override def endElement(uri: String, localName: String, qName: String): Unit = {
    newAdapter.endElement(uri, localName, qName)
  }
  override def processingInstruction(target: String, data: String): Unit = {
    newAdapter.processingInstruction(target, data)
  }
  override def startDocument(): Unit = {
    newAdapter.scopeStack ::= TopScope
  }
  override def startElement(
    uri: String,
    localName: String,
    qName: String,
    atts: Attributes
  ): Unit = {
    newAdapter.startElement(uri, localName, qName, atts)
  }
  override def startPrefixMapping(prefix: String, uri: String): Unit = {
    newAdapter.startPrefixMapping(prefix, uri)
  }
  override def endPrefixMapping(prefix: String): Unit = {
    newAdapter.endPrefixMapping(prefix)
  }
}
