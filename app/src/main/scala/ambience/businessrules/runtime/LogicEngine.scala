/*
 * Evaluates a tree of rule logic against one record, which is reached only through a field lookup.
 * run walks the And, Or and Not nodes, and at each Decision it fetches the field and resolves the
 * comparand string, which may refer to another field. eval then turns that string into the field's
 * own type through coerce, giving a typed Pair that the comparison functions test. "in" and "nin"
 * read the comparand as a JSON array and coerce each element. A missing field makes every operator
 * except "exists" false.
 */
package ambience.businessrules.runtime

import io.circe.parser.parse

import ambience.businessrules.model._

object LogicEngine {

  /**
   * The variant decides how the comparand string is parsed in coerce.
   */
  sealed trait Value extends Product with Serializable
  case object                       NullValue                     extends Value
  final case class StringValue     (value: String)  extends Value
  final case class BooleanValue    (value: Boolean) extends Value
  final case class DoubleValue     (value: Double)  extends Value
  final case class LongValue       (value: Long)    extends Value

  /**
   * Built only by coerce, so both sides always share one type and no comparison mixes types.
   */
  sealed trait Pair extends Product with Serializable
  case object                                NullPair                       extends Pair
  final case class StringPair     (lhs: String, rhs: String)    extends Pair
  final case class BooleanPair    (lhs: Boolean, rhs: Boolean)  extends Pair
  final case class DoublePair     (lhs: Double, rhs: Double)    extends Pair
  final case class LongPair       (lhs: Long, rhs: Long)        extends Pair

  trait LogicWrapper {
    /**
     * None means the field is absent, which differs from a present NullValue.
     */
    def field(name: String): Option[Value]
  }

  def run(wrapper: LogicWrapper)(logic: Logic): Boolean =
    logic match {
      // An empty And is true and an empty Or is false.
      case AndLogic(items)     => items.forall(run(wrapper))
      case OrLogic(items)      => items.exists(run(wrapper))
      // A Not with no item is true, because forall on None is true.
      case NotLogic(optItem)   => optItem.forall(item => !run(wrapper)(item))
      case Decision(path, operation, value) =>
        eval(wrapper.field(path), operation, unwrap(wrapper, value))
    }

  // a value starting with "$" refers to another field of the wrapper
  def unwrap(wrapper: LogicWrapper, value: String): String = {
    if(value.startsWith("$")) {
      // An unresolved reference becomes "", which can only match a string field; numeric, boolean
      // and null coercion of "" fails, so the decision is false.
      wrapper.field(value.substring(1)).map(toString(_)).getOrElse("")
    } else {
      value
    }
  }

  def toString(value: Value): String = value match {
    // Rendering null as "null" lets a "$" reference to a null field coerce against another null
    // field.
    case NullValue         => "null"
    case StringValue(str)  => str
    case BooleanValue(b)   => String.valueOf(b)
    case DoubleValue(d)    => String.valueOf(d)
    case LongValue(l)      => String.valueOf(l)
  }

  def eval(optValue: Option[Value], operation: String, value: String): Boolean =
    operation match {
      case "exists" =>
        optValue.isDefined
      case "in" =>
        optValue.exists(
          coerceArray(_, value)
            .exists(Eq)
        )
      case "nin" =>
        optValue.exists(
          lhs => !coerceArray(lhs, value)
            .exists(Eq)
        )
      case _ =>
        val opFn: Pair => Boolean = operation match {
          case "eq"  => Eq
          case "gt"  => Gt
          case "lt"  => Lt
          case "ne"  => Ne
          case "gte" => Gte
          case "lte" => Lte
          // An unknown operator makes the decision false.
          case _ => False
        }

        // An uncoercible comparand gives None and so false, even for "ne".
        optValue.flatMap(coerce(_, value))
          .flatMap(
            pair => Some(opFn(pair)).map(
              result => result
            )
          )
          .getOrElse(false)
    }

  def Eq(pair: Pair): Boolean = pair match {
    // NullPair arises only when both sides are null, so they count as equal; every ordering
    // function returns false for it.
    case NullPair                     => true
    case StringPair(lhs, rhs)  => lhs == rhs
    case BooleanPair(lhs, rhs) => lhs == rhs
    case DoublePair(lhs, rhs)  => lhs == rhs
    case LongPair(lhs, rhs)    => lhs == rhs
  }

  def Ne(pair: Pair): Boolean = !Eq(pair)

  def Gt(pair: Pair): Boolean = pair match {
    case NullPair                     => false
    case StringPair(lhs, rhs)  => lhs >  rhs
    case BooleanPair(lhs, rhs) => lhs >  rhs // true > false
    case DoublePair(lhs, rhs)  => lhs >  rhs
    case LongPair(lhs, rhs)    => lhs >  rhs
  }

  def Lt(pair: Pair): Boolean = pair match {
    case NullPair                     => false
    case StringPair(lhs, rhs)  => lhs <  rhs
    case BooleanPair(lhs, rhs) => lhs <  rhs // false < true
    case DoublePair(lhs, rhs)  => lhs <  rhs
    case LongPair(lhs, rhs)    => lhs <  rhs
  }

  def Gte(pair: Pair): Boolean = pair match {
    case NullPair                     => false
    case StringPair(lhs, rhs)  => lhs >= rhs
    // False only when lhs is false and rhs is true.
    case BooleanPair(lhs, rhs) => lhs == rhs || lhs // true > false
    case DoublePair(lhs, rhs)  => lhs >= rhs
    case LongPair(lhs, rhs)    => lhs >= rhs
  }

  def Lte(pair: Pair): Boolean = pair match {
    case NullPair                     => false
    case StringPair(lhs, rhs)  => lhs <= rhs
    case BooleanPair(lhs, rhs) => lhs == rhs || rhs // false < true
    case DoublePair(lhs, rhs)  => lhs <= rhs
    case LongPair(lhs, rhs)    => lhs <= rhs
  }

  def False(pair: Pair): Boolean =
    false

/* coercion of the received string against the type of the value:
   NullValue => "null"
   StringValue => surrounding quotes stripped
   BooleanValue => "true" => true; "false" => false; else None
   DoubleValue => parse
   LongValue => parse
 */
  def coerce(value: Value, str: String): Option[Pair] = 
    value match {
      case NullValue          => if(str == "null") Some(NullPair) else None
      // coerceArray passes JSON strings with their quotes, so "\"a\"" becomes a.
      case StringValue(lhs)   => Some(StringPair(lhs, str.stripPrefix("\"").stripSuffix("\"")))
      case BooleanValue(lhs)  => 
        if(str == "true") Some(BooleanPair(lhs, true))
        else if(str == "false") Some(BooleanPair(lhs, false))
        else None
      case DoubleValue(lhs)   => 
        // An integral string such as "5" parses to 5.0.
        str.toDoubleOption.map(
          rhs => DoublePair(lhs, rhs)
        )
      case LongValue(lhs)     => 
        str.toLongOption.map(
          rhs => LongPair(lhs, rhs)
        )
    }

  def coerceArray(value: Value, str: String): Set[Pair] =
    // noSpaces re-serialises each element into the forms coerce expects; elements that fail
    // coercion are dropped, and duplicate pairs collapse in the Set.
    parse(ensureArray(str.trim))
      .toOption
      .flatMap(_.asArray)
      .map(
        _.flatMap(json => coerce(value, json.noSpaces))
        .toSet
      )
      .getOrElse(Set.empty)

  def ensureArray(s: String): String = {
    // "1,2" becomes "[1,2]", while "[1,2]" is left unchanged.
    val arr1 = if(!s.startsWith("[")) "[" + s else s
    if(!arr1.endsWith("]")) arr1 + "]" else arr1
  }
  
}
