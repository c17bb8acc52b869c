/*
 * Converts schema descriptions in both directions between the data-layer DataSchema, with its
 * attribute objects, and the API-side SchemaInfo, SchemaItemInfo and attribute Info classes.
 * Reading goes buildInfo, then buildItem, then buildColumnAttrs, which maps each recognised
 * attribute subclass to its API counterpart and drops any other. Table attributes go through
 * buildTableAttrs the same way. Writing goes buildDataSchema, then buildSchemaItems, then
 * buildDataAttribute, which rebuilds the attribute objects. Principal lists are a parsed set on
 * the API side and a single names string on the data side.
 */
package com.alvator.data.universe

import com.alvator.api.DataAPI.{ColumnAttribute => CA, TableAttribute => TA, _}
import com.alvator.arch.LoggingHelper2
import com.alvator.data._
import com.alvator.data2.SchemaItem

import scala.jdk.CollectionConverters._

object SchemaUtil extends LoggingHelper2 {
  import com.alvator.arch.{Name, Names, NamesParser}
  import com.alvator.data2.attributes._
  import com.alvator.data2.{DataAttribute, DataAttributes, DataSchema, DataType}

  def buildInfo(s: DataSchema): SchemaInfo = {
    val rs = new RichSchema(s)
    // The List keeps the schema's item order, so the API sees columns in the same sequence.
    val items = rs.items.map(buildItem).toList
    SchemaInfo(items, s.getDateFormat, s.getTimeFormat, s.getTimestampFormat)
  }

  def buildItem(si: com.alvator.data.SchemaItem): SchemaItemInfo = {
    val attrs = buildColumnAttrs(si.attrs)
    SchemaItemInfo(si.name, si.dataType.getTypeName, attrs)
  }

  /**
   * Same as the overload above, except the type is read from the `type` member rather than
   * dataType.
   */
  def buildItem(si: com.alvator.data2.SchemaItem): SchemaItemInfo = {
    val attrs = buildColumnAttrs(si.attrs)
    SchemaItemInfo(si.name, si.`type`.getTypeName, attrs)
  }

  def buildColumnAttrs(cas: DataAttributes): List[CA.Info] = {
    cas.getAttributes.asScala.flatMap { attribute ⇒
      attribute match {
        // A null constraint name becomes None here; buildDataAttribute turns it back into null
        // with orNull.
        case pk: PrimaryKey => Some(CA.PrimaryKey(pk.getSequence, Option(pk.getConstraintName)))
        case cs: ColumnSecurity => Some(CA.ColumnSecurity(splitAtSpaces(cs.getPrincipals)))
        case cm: Comments => Some(CA.Comments(cm.getComments))
        case en: Enumeration =>
          val enumType = en.getType
          // Only the exact string "Ordinal" keeps the choices as an ordered List. Any other type
          // value, null included, yields a Nominal Set, which loses order and duplicates.
          if (enumType == "Ordinal") Some(CA.Ordinal(en.getChoices.asScala.toList))
          else Some(CA.Nominal(en.getChoices.asScala.toSet))
        case fk: ForeignKey =>
          Some(CA.ForeignKey(fk.getTable, fk.getColumn, fk.getSequence, fk.getUpdateRule, fk.getDeleteRule,
            Option(fk.getConstraintName)))
        case fo: Format => Some(CA.Format(fo.getFormat))
        case _: Internal => Some(CA.Internal())
        case nu: Nullable => Some(CA.Nullable(nu.isNullable))
        case ji: JoinableId => Some(CA.JoinableId(ji.getJoinableId))
        case ra: Range => Some(CA.Range(ra.getStart, ra.getStop))
        case re: RegExp => Some(CA.RegExp(re.getExpression))
        case rh: RenderHints => Some(CA.RenderHints(rh.getRenderHints))
        case _ => None
      }
    }.toList
  }

  def buildTableAttrs(tas: TableAttributes): List[TA.Info] = {
    // The output order follows the map's iteration order, not any declared order.
    tas.attributes.values.flatMap{ attribute ⇒
      attribute match {
        case ts: com.alvator.data.universe.attrs.TableSecurity ⇒
          Some(TA.TableSecurity(splitAtSpaces(ts.principals)))
        case s1: com.alvator.data.universe.attrs.SCDType1 ⇒
          Some(TA.SCDType1(s1.surrogateKeyField))
        case s2: com.alvator.data.universe.attrs.SCDType2 ⇒
          Some(TA.SCDType2(s2.surrogateKeyField, s2.validFromField, s2.validThroughField))
        case ts1: com.alvator.data.universe.attrs.CDCTimestamp ⇒
          Some(TA.CDCTimestamp(ts1.insertField, ts1.updateField, ts1.deleteField))
        case _: com.alvator.data.universe.attrs.StaticCache ⇒
          Some(TA.StaticCache())
        case cc: com.alvator.data.universe.attrs.ConnectionCategory ⇒
          Some(TA.ConnectionCategory(cc.category))
        case _ ⇒ None
      }
    }.toList
  }

  // Parses a names string into its names; unparseable input is logged and yields no names
  private def splitAtSpaces(s: String): Set[String] = {
    NamesParser(s) match {
      // On success, each parsed Name is reduced to its plain string value.
      case Right(names) => names.values.map(_.value)
      case Left(err) ⇒
        log.warn(s"Can't parse names $s: $err")
        Set.empty[String]
    }
  }

  def buildDataSchema(schemaInfo: SchemaInfo): DataSchema = {
    val schemaItems: Array[SchemaItem] = buildSchemaItems(schemaInfo.items)
    val sc = new DataSchema(true, schemaItems)
    sc.setDateFormat(schemaInfo.dateFormat)
    sc.setTimeFormat(schemaInfo.timeFormat)
    sc.setTimestampFormat(schemaInfo.timestampFormat)
    sc
  }

  def buildSchemaItems(items: List[SchemaItemInfo]): Array[SchemaItem] = {
    items.map { c ⇒
      val as = c.attributes.flatMap(buildDataAttribute).asJava
      new SchemaItem(c.name, DataType.getInstance(c.dataType), new DataAttributes(as))
    }.toArray
  }

  def buildDataAttribute(attribute: CA.Info): Option[DataAttribute] = {
    // There is no default case, so any Info subtype not listed here raises a MatchError.
    attribute match {
      case CA.PrimaryKey(s, c) ⇒ Some(new PrimaryKey(s, c.orNull))
      case CA.Comments(c) ⇒ Some(new Comments(c))
      // The constructor takes the constraint name before the update and delete rules, unlike
      // CA.ForeignKey.
      case CA.ForeignKey(t, c, s2, u, d, cn) ⇒ Some(new ForeignKey(t, c, s2, cn.orNull, u, d))
      case CA.Format(c) ⇒ Some(new Format(c))
      case CA.Internal() ⇒ Some(new Internal)
      case CA.Ordinal(cs) ⇒ Some(Enumeration.newOrdinal(cs.asJava))
      // The set is turned into a list in the set's iteration order, so the rebuilt choice order is
      // not fixed.
      case CA.Nominal(cs) ⇒ Some(Enumeration.newNominal(cs.toList.asJava))
      case CA.Nullable(b) ⇒ Some(new Nullable(b))
      // A blank JoinableId is dropped. Otherwise the trimmed value is stored, so "  a1 " becomes
      // "a1".
      case CA.JoinableId(s) ⇒ optString(s).map(new JoinableId(_))
      case CA.Range(s, e) ⇒ Some(new Range(s, e))
      case CA.RegExp(s) ⇒ Some(new RegExp(s))
      case CA.RenderHints(s) ⇒ Some(new RenderHints(s))
      // The principals are joined into one names string, the form splitAtSpaces parses back into a
      // set.
      case CA.ColumnSecurity(s) ⇒ Some(new ColumnSecurity(Names.toString(Names(s.map(x ⇒ Name(x))))))
    }
  }

  private def optString(s: String): Option[String] = {
    val t = s.trim
    if (t.nonEmpty) Some(t) else None
  }
}
