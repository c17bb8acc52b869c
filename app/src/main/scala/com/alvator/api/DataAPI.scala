/*
 * Column and table attributes are two sealed families of case classes, and each family lists its
 * classes in `all`. SchemaHints joins both lists and delegates to FixedPrefixTypeHints, so json4s
 * can tag an attribute value when writing and find its class again when reading.
 */
package com.alvator.api

import org.json4s.TypeHints

import com.alvator.json.FixedPrefixTypeHints

/**
 * Schema descriptions as plain values, for JSON: columns with their attributes, and table
 * attributes.
 */
object DataAPI {

  /**
   * The date, time and timestamp formats belong to the schema as a whole, not to a column; a
   * column's type is likewise kept as text in dataType.
   */
  final case class SchemaInfo(items: List[SchemaItemInfo], dateFormat: String, timeFormat: String, timestampFormat: String)

  final case class SchemaItemInfo(name: String, dataType: String, attributes: List[ColumnAttribute.Info])

  object ColumnAttribute {
    sealed trait Info
    final case class PrimaryKey(sequence: Int, constraintName: Option[String]) extends Info
    final case class ColumnSecurity(principals: Set[String]) extends Info
    final case class Comments(comments: String) extends Info
    final case class Ordinal(choices: List[String]) extends Info
    final case class Nominal(choices: Set[String]) extends Info
    final case class ForeignKey(table: String, column: String, sequence: Int, updateRule: Int, deleteRule: Int,
                                constraintName: Option[String]) extends Info
    final case class Format(format: String) extends Info
    final case class Internal() extends Info
    final case class Nullable(nullable: Boolean) extends Info
    final case class JoinableId(id: String) extends Info
    final case class Range(start: String, stop: String) extends Info
    final case class RegExp(expression: String) extends Info
    final case class RenderHints(hints: String) extends Info

    /**
     * An Info subclass that is not listed here is left out of the class list that SchemaHints
     * passes to json4s.
     */
    val all: List[Class[?]] = List(classOf[PrimaryKey], classOf[ColumnSecurity], classOf[Comments], classOf[Ordinal],
      classOf[Nominal], classOf[ForeignKey], classOf[Format], classOf[Internal], classOf[Nullable], classOf[JoinableId],
      classOf[Range], classOf[RegExp], classOf[RenderHints])
  }

  object TableAttribute {
    sealed trait Info
    final case class TableSecurity(principals: Set[String]) extends Info
    final case class SCDType1(surrogateKeyField: String) extends Info
    final case class SCDType2(surrogateKeyField: String, validFromField: String, validThroughField: String) extends Info
    final case class CDCTimestamp(insertField: Option[String], updateField: Option[String], deleteField: Option[String]) extends Info
    final case class StaticCache() extends Info
    final case class ConnectionCategory(category: Int) extends Info

    val all: List[Class[?]] = List(classOf[TableSecurity], classOf[SCDType1], classOf[SCDType2], classOf[CDCTimestamp],
      classOf[StaticCache], classOf[ConnectionCategory])
  }

  /**
   * JSON type hints for the attribute values: each carries its simple class name.
   */
  final case class SchemaHints() extends TypeHints {
    /**
     * An empty prefix and one list covering both families let a single hints object serve column
     * and table attributes alike.
     */
    private val delegate = FixedPrefixTypeHints("", ColumnAttribute.all ++ TableAttribute.all)
    val hints: List[Class[?]] = delegate.hints
    def hintFor(clazz: Class[?]): Option[String] = delegate.hintFor(clazz)
    def classFor(hint: String, parent: Class[?]): Option[Class[?]] = delegate.classFor(hint, parent)
  }
}
