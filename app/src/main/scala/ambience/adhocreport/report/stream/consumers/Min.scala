/*
 * Computes the minimum of a numeric field over a stream of documents and emits a single result
 * document. MinFn1 holds the field, selector and row type, and builds a Min once it is given a
 * Context. Min folds the stream, starting from a seed document whose value is only replaced by
 * strictly smaller readings.
 */
package ambience.adhocreport.report.stream.consumers

import ambience.adhocreport.report.stream.Consumer.{Context, SSC}
import ambience.adhocreport.report.stream.{Consumer, RowType, StandardFnConsumer}
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object Min {
  val Type: String = "Min"

  class MinFn1(
      val field:    Consumer.Field,
      val selector: Document,
      rowType:      RowType.RowType
  ) extends (Context => Min) with SSC {
    def apply(sortInfo: Consumer.Context): Min = new Min(sortInfo, field, selector, rowType)
  }

  def apply(field: Consumer.Field, selector: Document, rowType: RowType.RowType): SSC =
    new MinFn1(field, selector, rowType)

  /**
   * Same as the other factory, with an empty selector document.
   */
  def apply(field: Consumer.Field, rowType: RowType.RowType): SSC = new MinFn1(field, Document(), rowType)
}

final case class Min(
    cxt:       Consumer.Context,
    field:     Consumer.Field,
    selector:  Document = Document(),
    rowType:   RowType.RowType
) extends StandardFnConsumer {
  import Consumer._
  val fnType: FunctionType = FunctionType(Min.Type)
  private val seedDoc      = setupDoc(selector)

  def consumer(docs: Observable[Document]): Observable[Document] =
    // Documents whose field can't be read as a double leave the seed unchanged. Values 5, 3, 7
    // yield 3, and an empty stream emits the untouched seed.
    docs.foldLeft(seedDoc)(
      (seed, doc) =>
        getValueAsDouble(doc, field.value)
          .map(v => if (getSeedValue(seed) > v) setSeedValueResult(seed, v) else seed)
          .getOrElse(seed)
    )

  override def setupDoc(doc: Document): Document = {
    // the seed starts at the largest double so any value replaces it
    val value: Double = Double.MaxValue

    val as: List[Document => Document] = List(
      d => setFieldValue("value", value, d),
      d => setFieldValue("field", field, d),
      d => setFieldValue("fnType", fnType, d)
    )

    // Runs the value, field and fnType setters in list order on the base-class setup of the
    // selector.
    as.foldLeft(super.setupDoc(doc))((d, fn) => fn(d))
  }
}
