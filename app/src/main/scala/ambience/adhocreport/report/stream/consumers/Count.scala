/*
 * Counts stream documents by folding them into a seed document set up from an optional selector.
 * CountFn1 keeps the field, selector and row type until a Context is supplied, then builds the
 * Count consumer that does the fold.
 */
package ambience.adhocreport.report.stream.consumers

import ambience.adhocreport.report.stream.Consumer.{ Context, Field, FunctionType, SSC, getSeedValue,
setSeedValueResult }
import ambience.adhocreport.report.stream.StandardFnConsumer
import ambience.adhocreport.report.stream.RowType.RowType
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The Count function can count the number of records total, or based on an optional selector Document.
 */
object Count {
  val Type = FunctionType("Count")
  class CountFn1(val field: Field, val selector: Document, rowType: RowType) extends (Context => Count) with SSC {
    def apply(sortInfo: Context) = Count(sortInfo, field, selector, rowType)
  }
  def apply(field: Field, selector: Document, rowType: RowType): SSC = new CountFn1(field, selector, rowType)
  /**
   * Without a selector an empty Document is passed.
   */
  def apply(field: Field, rowType: RowType): SSC = new CountFn1(field, Document(), rowType)
}
final case class Count(cxt: Context, field: Field, selector: Document = Document(),
                       rowType: RowType) extends StandardFnConsumer {
  val fnType: FunctionType = Count.Type
  private val seedDoc = setupDoc(selector)
  override def consumer(docs: Observable[Document]): Observable[Document] = {
    docs.foldLeft(seedDoc) {
      // Each element adds one whatever its contents, so three documents raise the seed value by
      // three.
      case (seed, _) => setSeedValueResult(seed, getSeedValue(seed) + 1)
    }
  }
}
