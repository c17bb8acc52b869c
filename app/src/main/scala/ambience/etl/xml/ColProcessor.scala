package ambience.etl.xml

import org.jaxen.dom.DOMXPath
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDouble, BsonString, BsonValue}
import org.w3c.dom.Node

import scala.jdk.CollectionConverters._

/**
 * One field of the records the XML reader makes: the value of an XPath evaluated at a root node.
 * A node set gives its one node's text, or an array of the texts of several; an empty set gives no field.
 */
final class ColProcessor(name: String, xpath: DOMXPath) {

  def apply(node: Node): Option[(String, BsonValue)] =
    (xpath.evaluate(node) match {
      case nodes: java.util.List[?] =>
        nodes.asScala.toList.map(text) match {
          case Nil         => None
          case one :: Nil  => Some(BsonString(one))
          case many        => Some(BsonArray.fromIterable(many.map(BsonString(_))))
        }
      case s: String            => Some(BsonString(s))
      case d: java.lang.Double  => Some(BsonDouble(d.doubleValue))
      case b: java.lang.Boolean => Some(BsonBoolean(b.booleanValue))
      case other                => Option(other).map(o => BsonString(o.toString))
    }).map(name -> _)

  private def text(x: Any): String = x match {
    case n: Node => n.getTextContent
    case other   => String.valueOf(other)
  }
}
