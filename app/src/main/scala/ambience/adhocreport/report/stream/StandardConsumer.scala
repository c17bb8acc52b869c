/*
 * Keeps only the documents that match the selector, then hands them to the implementer's consumer
 * stage.
 */
package ambience.adhocreport.report.stream

import ambience.adhocreport.report.stream.Consumer._
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

trait StandardConsumer extends Consumer {

  protected def consumer(docs: Observable[Document]): Observable[Document]

  def run(docs: Observable[Document]): Observable[Document] = consumer(docs.filter(matchesSelector))

  def matchesSelector(doc: Document): Boolean = {
    // Skips keys ending in ElxDesc and special sort values; every other selector entry needs an
    // equal key-value pair in the document.
    val sel = selector.filter(x => !x._1.endsWith(ElxDesc) && !isSpecialSortValue(x._2))
    if(sel.isEmpty || containsWildCard()) true
    else sel.toList.forall(x => doc.exists(y => y._1 == x._1 && y._2 == x._2))
  }

  def containsWildCard(): Boolean = selector.values.forall(b => b.isString && b.asString().getValue == WildCard)
}
