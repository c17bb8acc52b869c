/*
 * Computes the largest numeric value of one field across a stream of documents and emits it as a
 * single result document. The companion's factories return a function that turns a Context into a
 * Max consumer. The consumer folds the stream from a seed built by setupDoc, replacing the seed's
 * value whenever a bigger number appears.
 */
package ambience.adhocreport.report.stream.consumers

import ambience.adhocreport.report.stream.{Consumer, RowType, StandardFnConsumer}
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object Max {
  import ambience.adhocreport.report.stream.Consumer._
  import ambience.adhocreport.report.stream.RowType.RowType

  class MaxFn1(
                val field: Field,
                val selector: Document,
                rowType: RowType) extends (Context => Max) with SSC {
    def apply(sortInfo: Context): Max = new Max(sortInfo, field, selector, rowType)
  }

  val Type: String = "Max"

  def apply(field: Field, selector: Document, rowType: RowType): SSC = new MaxFn1(field, selector, rowType)

  /**
   * Same as the three-argument factory, but with an empty selector.
   */
  def apply(field: Field, rowType: RowType): SSC = new MaxFn1(field, Document(), rowType)
}

final case class Max(
                      cxt: Consumer.Context,
                      field: Consumer.Field,
                      selector: Document = Document(),
                      rowType: RowType.RowType) extends StandardFnConsumer {

  import ambience.adhocreport.report.stream.Consumer._

  val fnType: FunctionType = FunctionType(Max.Type)

  def consumer(docs: Observable[Document]): Observable[Document] = {
    docs.foldLeft(seedDoc)( (seed, doc) =>
      getValueAsDouble(doc, field.value)
        .map { v =>
          // Example: the seed starts at Double.MinValue, a value of 3 replaces it, and a later 1
          // keeps 3.
          if (getSeedValue(seed) < v) setSeedValueResult(seed, v) else seed
        }.getOrElse(seed)
    )
  }

  /**
   * This is declared after fnType so that fnType is already set when setupDoc writes it.
   */
  private val seedDoc = setupDoc(selector)

  override def setupDoc(doc: Document): Document = {
    // Double.MinValue is the most negative finite double, so any real value replaces it. An empty
    // stream, or one with no readable values, leaves this value in the result.
    val value: Value = Double.MinValue
    val fns: List[Document => Document] = List(
      setFieldValue("value", value),
      setFieldValue("field", field),
      setFieldValue("fnType", fnType)
    )

    fns.foldLeft(super.setupDoc(doc)){ (d, fn) => fn(d) }
  }

}
