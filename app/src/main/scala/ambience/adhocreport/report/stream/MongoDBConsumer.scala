/*
 * Consumer whose setup adds value 0, field and fnType on top of the parent setup. Implementers
 * supply seedDoc, callCount and execute.
 */
package ambience.adhocreport.report.stream

import ambience.adhocreport.report.stream.Consumer.setFieldValue
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

trait MongoDBConsumer extends Consumer with FnConsumer {

  protected def seedDoc: Document

  override def setupDoc(doc: Document): Document =
    Seq[Document => Document](
      setFieldValue("value", 0),
      setFieldValue("field", field),
      setFieldValue("fnType", fnType)
    ).foldLeft(super.setupDoc(doc))((d, fn) => fn(d))

  def callCount: Int

  def execute(): Task[Either[String, Document]]
}
