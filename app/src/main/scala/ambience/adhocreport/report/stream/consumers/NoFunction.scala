/*
 * Builds a consumer for fields with no aggregate function. The companion's apply methods return a
 * factory that takes a Context and then builds the consumer. That consumer stamps the selector
 * with the function type to form a seed document. It discards the input stream and emits the seed
 * once the stream ends.
 */
package ambience.adhocreport.report.stream.consumers

import ambience.adhocreport.report.stream.Consumer.{Context, Field, FunctionType, SC, SSC, setFieldValue}
import ambience.adhocreport.report.stream.RowType.RowType
import ambience.adhocreport.report.stream.StandardFnConsumer
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object NoFunction {
  val Type: String = "NoFunction"

  class NoFunctionFn1(val field: Field, val selector: Document, rowType: RowType) extends (Context => NoFunction) with SSC {
    def apply(sortInfo: Context): NoFunction = new NoFunction(sortInfo, field, selector, rowType)
  }

  def apply(field: Field, selector: Document, rowType: RowType): SC = new NoFunctionFn1(field, selector, rowType)

  def apply(field: Field, rowType: RowType): SC = new NoFunctionFn1(field, Document(), rowType)
}

final case class NoFunction(cxt: Context,
                     field: Field,
                     selector: Document = Document(),
                     rowType: RowType) extends StandardFnConsumer {
  val fnType: FunctionType = FunctionType(NoFunction.Type)

  override def setupDoc(doc: Document): Document = setFieldValue("fnType", fnType, super.setupDoc(doc))

  /**
   * Declared after fnType so that setupDoc reads an initialized fnType; placed earlier, it would
   * stamp null.
   */
  private val seedDoc: Document = setupDoc(selector)

  // Ignores every incoming document and emits only the seed document
  def consumer(docs: Observable[Document]): Observable[Document] =
    // foldLeft emits one value, only when the source completes, so an empty stream still yields
    // seedDoc.
    docs.foldLeft(seedDoc){
      case (totals, document) => totals
    }
}
