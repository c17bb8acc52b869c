package ambience.adhocreport.report.stream

import ambience.adhocreport.Model.{DimField, FieldName}
import ambience.adhocreport.Util
import ambience.adhocreport.report.stream.Consumer.{Context, Field, WildCard}
import ambience.adhocreport.report.stream.consumers.{Count, Group, Max, Median, Min, NoFunction, Sum}
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Builds the consumers of a report: for each selector (a path of group values, one per group level),
 * the data rows when it is a full path, and one header and one footer row per field holding the
 * field's function over the records of that path; plus the report's own header and footer rows.
 * Without groups there is one footer per field, at the level of the field count.
 */
trait ConsumerBuilder {

  def buildConsumers(cxt: ConsumerBuildContext): List[Consumer] = {
    val groups     = cxt.groupNamesIdHandled.map(Field(_))
    // aligned with the groups; a group without a sort field stands for itself
    val sortFields = cxt.groupNames.map(g => Field(Util.handleId(List(cxt.sortFieldMap.getOrElse(FieldName(g), FieldName(g)).value)).head))
    val fields     = cxt.dimFieldsIdHandled
    val fieldRefs  = fields.map(f => Field(f.name.value))

    def context(level: Int) = Context(level, groups, sortFields, cxt.cltnName, fieldRefs)

    def fnConsumers(selector: Document, rowType: RowType.RowType, level: Int): List[Consumer] =
      fields.map(f => ConsumerBuilder.consumerFor(f, selector, rowType)(context(level)))

    val perSelector = cxt.selectors.flatMap { selector =>
      if (groups.isEmpty)
        Group(selector)(context(fields.size)) :: fnConsumers(selector, RowType.Footer, fields.size)
      else {
        val level = groups.count(g => selector.contains(g.value))
        val rows  = if (level == groups.size) List(Group(selector)(context(level))) else Nil
        rows ++ fnConsumers(selector, RowType.Header, level) ++ fnConsumers(selector, RowType.Footer, level)
      }
    }

    val all = Document(groups.headOption.orElse(fieldRefs.headOption).map(_.value).getOrElse("_id") -> BsonString(WildCard))
    val consumers = fnConsumers(all, RowType.AllHeader, 0) ++ perSelector ++ fnConsumers(all, RowType.AllFooter, 0)
    // the rows' elxIdx is their place in the report, so the standard consumers' rows are emitted in order
    val standard = consumers.collect { case c: StandardConsumer => c }
    new OrderedConsumers(standard, context(0)) :: consumers.filterNot(standard.contains)
  }
}

object ConsumerBuilder {
  /**
   * Compared against ConsumerInit.getName, so the spelling must match exactly.
   */
  val mongoDBConsumerFn:List[String] = "Median"::Nil

  def isSubValuePath(x: (BsonValue, BsonValue)): Boolean = x match {
    // True only when both values in the pair are equal.
    case (v1, v2) => v1 == v2
  }
  def buildValuePath(doc: Document, field: String): Option[BsonValue] = doc get field
  def selector = Document()

  /** The consumer of a field's function; a field without one gets an empty cell. */
  def consumerFor(f: DimField, selector: Document, rowType: RowType.RowType): Context => Consumer = {
    val field = Field(f.name.value)
    f.function.name match {
      case Count.Type  => Count(field, selector, rowType).apply
      case Sum.Type    => Sum(field, selector, rowType).apply
      case Min.Type    => Min(field, selector, rowType).apply
      case Max.Type    => Max(field, selector, rowType).apply
      case Median.Type => Median(field, selector, rowType).apply
      case _           => NoFunction(field, selector, rowType).apply
    }
  }
}
