/*
 * Defines a sealed data type for rule conditions, where each comparison pairs a field name with a
 * Value operand and Or, And and Not nest conditions into trees.
 */
package ambience.businessrules.logic

sealed trait LogicItem extends Product with Serializable

sealed trait Value extends LogicItem
/**
 * NullValue is a single shared object because it carries no data.
 */
case object NullValue extends Value
final case class TextValue(text: String) extends Value
/**
 * An IntValue and a FloatValue holding the same number are still unequal values.
 */
final case class IntValue(num: Long) extends Value
final case class FloatValue(num: Double) extends Value
final case class BooleanValue(b: Boolean) extends Value
final case class FieldValue(field: String) extends Value

final case class Eq(field: String, value: Value) extends LogicItem
final case class Ne(field: String, value: Value) extends LogicItem
final case class Gt(field: String, value: Value) extends LogicItem
final case class Lt(field: String, value: Value) extends LogicItem
final case class Gte(field: String, value: Value) extends LogicItem
final case class Lte(field: String, value: Value) extends LogicItem
/**
 * Nothing in these types stops In or Nin from taking an empty list.
 */
final case class In(field: String, values: List[Value]) extends LogicItem
final case class Nin(field: String, values: List[Value]) extends LogicItem
final case class Exists(field: String, b: Boolean) extends LogicItem
final case class Or(items: List[LogicItem]) extends LogicItem
final case class And(items: List[LogicItem]) extends LogicItem
final case class Not(item: LogicItem) extends LogicItem
