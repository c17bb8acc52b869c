/*
 * Builds a stream consumer that folds a document stream into one seed document holding the running
 * total of a field's numeric values; the companion's apply methods return a function that waits
 * for the Context before constructing the Sum.
 */
package ambience.adhocreport.report.stream.consumers

import ambience.adhocreport.report.stream.Consumer.{Context, Field, FunctionType, SSC}
import ambience.adhocreport.report.stream.RowType.RowType
import ambience.adhocreport.report.stream.{Consumer, StandardFnConsumer}
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object Sum {

  val Type = "Sum"

  class SumFn1(val field: Field, val selector: Document, rowType: RowType) extends (Context => Sum) with SSC {
    def apply(sortInfo: Context): Sum = Sum(sortInfo, field, selector, rowType)
  }

  def apply(field: Field, selector: Document, rowType: RowType): SSC = new SumFn1(field, selector, rowType)

  /**
   * Omitting the selector seeds with an empty Document.
   */
  def apply(field: Field, rowType: RowType): SSC = new SumFn1(field, Document(), rowType)

}

final case class Sum(cxt: Context, field: Field, selector: Document = Document(), rowType: RowType) extends StandardFnConsumer {

  val fnType: FunctionType = FunctionType(Sum.Type)

  private val seedDoc = setupDoc(selector)

  override def consumer(docs: Observable[Document]): Observable[Document] =
    // Emits a single document once the stream completes; documents whose field yields no double
    // are skipped, so values 2.5, missing and 4 raise the seed value by 6.5.
    docs.foldLeft(seedDoc) {
      case (seed, doc) =>
        Consumer.getValueAsDouble(doc, field.value)
          .map(v => Consumer.setSeedValueResult(seed, Consumer.getSeedValue(seed) + v) )
          .getOrElse(seed)
    }

}
