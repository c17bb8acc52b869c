/*
 * Resolves field operands by looking up their column name in a fixed map and wrapping any found
 * value as an operand; absent names give None.
 */
package ambience.formula1.calculate

import ambience.formula1.calculate.Calculator.Context
import ambience.formula1.Formula.{FieldOperand, ValueOperand}
import ambience.formula1.parser.Data.Value

class MapContext(map: Map[String, Value]) extends Context {
  override def lookUpIdentifier(id: FieldOperand): Option[ValueOperand] = {
    map.get(id.col.s).map(value => ValueOperand(value))
  }
}
