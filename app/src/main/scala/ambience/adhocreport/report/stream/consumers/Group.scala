package ambience.adhocreport.report.stream.consumers

import ambience.adhocreport.report.stream
import ambience.adhocreport.report.stream.RowType.RowType
import ambience.adhocreport.report.stream.Consumer._
import ambience.adhocreport.report.stream.StandardConsumer
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

object Group {
  val Type = "Group"

  /** A group consumer definition needs a selector specifying which columns
    * to group by. */
  def apply(selector: Document): SC = new GroupFn1(selector)

  /** Builds a [[Group]] from a streaming context; this class isn't meant to
    * be used directly.
    *
    * @param selector columns to group by */
  class GroupFn1(val selector: Document) extends (Context => Group) with SSC {
    override def apply(sortInfo: Context): Group = new Group(sortInfo, selector)
  }
}

/** Groups results according to a provided [[selector]]. Selectors will
  * result in descriptions being added automatically as columns.
  *
  * @param selector document specifying which columns to group by
  * @param cxt      streaming context */
final case class Group(cxt: Context, selector: Document) extends StandardConsumer {
  /** @inheritdoc */
  override val rowType: RowType = stream.RowType.Row

  /** @inheritdoc */
  override def consumer(docs: Observable[Document]): Observable[Document] =
    // Description fields are added after trimming, so only fields that survive trimDocument get a
    // description copy.
    docs.map(d => setupDoc(addDescFields(trimDocument(d))))

  /** Adds corresponding description fields to the [[selector]] of the
    * group.
    *
    * @param selector document containing the group specification
    * @return a corrected document containing both the group and the
    *         description */
  def addDescFields(selector: Document): Document =
    // The parameter hides the class field selector, so this works on the passed document rather
    // than the group selector.
    Document {
      val descs = selector.toList.map {
        // Each field gets a copy under its name plus ElxDesc with the same value, e.g. region
        // becomes region and region + ElxDesc.
        case (n, v: BsonValue) => (n + ElxDesc) -> v
      }

      // Original fields come first and descriptions follow; an empty document stays empty.
      selector.toList ++ descs
    }
}
