/*
 * Flattens a json4s JValue into a list of paths in pre-order. toTree builds named nodes, and
 * flattenTree walks them depth first, emitting a JsonNodePath per object and a JsonLeafPath per
 * scalar. Each path starts with "root", and array elements become siblings named like "x[0]"
 * rather than a nested level.
 */
package com.alvator.json

import scala.annotation.tailrec
import org.json4s._

/**
  * <p>
  * Used to flatten json into a Seq[JsonPath].
  *
  */
object FlattenJson {

  /**
    * Flattens a json doc into a Seq[JsonPaths].
    *
    * @param j the JValue.
    * @return A List of JsonPaths
    */
  def flatten(j: JValue): Seq[JsonPath] = flattenTree(toTree(j))

  private sealed trait Node {
    def name: String
    def children: Seq[Node]
  }

  private case class TreeNode(name: String, children: Seq[Node]) extends Node
  private case class TreeLeaf(name: String, value: Any) extends Node {
    def children = Nil
  }

  private def toTree(json: JValue): Seq[Node] = {

    // Numbers become Long or Double, JNull becomes the string "null", and anything else unmatched
    // becomes "".
    def toValue(json: JValue) = json match {
      case JInt(x)     => x.toLong
      case JDouble(x)  => x
      case JDecimal(x) => x.toDouble
      case JString(s)  => s
      case JBool(x)    => x
      case JNull       => "null"
      case _           => ""
    }

    def toNamedTree(name: String, json: JValue): Seq[Node] = json match {
      case JObject(fields) => Seq(TreeNode(name, fields flatMap { case (n, v) => toNamedTree(n, v).toList }))
      // An empty array yields no nodes, so its field vanishes from the output.
      case JArray(xs)      => (xs.zipWithIndex flatMap { case (v, i) => toNamedTree(s"$name[$i]", v) })
      case value           => Seq(TreeLeaf(name, toValue(value)))
    }

    json match {
      case JObject(fields) => fields flatMap { case (n, v) => toNamedTree(n, v) }
      case j               => toNamedTree("root", j)
    }
  }

  private def flattenTree(nodes: Seq[Node]): List[JsonPath] = {

    // Walks the tree depth first, collecting the paths in reverse order.
    @tailrec
    def doBuild(n: Node, path: List[String], todo: List[(Node, List[String])], result: List[JsonPath]): List[JsonPath] = {

      def buildResult(node: Node) = node match {
        case TreeNode(n, _) => JsonNodePath((n :: path).reverse) :: result
        case TreeLeaf(n, v) => JsonLeafPath((n :: path).reverse, v) :: result
      }

      n.children.toList match {
        case Nil => todo match {
          case Nil => buildResult(n)
          case x :: xs => doBuild(x._1, x._2, xs, buildResult(n))
        }
        case x :: xs => doBuild(x, n.name :: path,
          xs.map(t => (t, n.name :: path)) ++ todo, JsonNodePath((n.name :: path).reverse) :: result)
      }
    }

    // Paths accumulate in reverse, so for example {"a":{"b":1}} gives [root], then [root,a], then
    // a leaf [root,a,b] with value 1.
    doBuild(TreeNode("root", nodes), Nil, Nil, Nil).reverse
  }
}
