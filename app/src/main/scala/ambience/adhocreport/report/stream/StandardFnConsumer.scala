/*
 * Adds function metadata to each document after the inherited setup has prepared it.
 */
package ambience.adhocreport.report.stream

import ambience.adhocreport.report.stream.Consumer._
import org.mongodb.scala.bson.collection.immutable.Document

trait StandardFnConsumer extends StandardConsumer with FnConsumer {
  override def setupDoc(doc: Document): Document = {
    // The setters apply in sequence to super.setupDoc's output, each receiving the previous
    // setter's result.
    List[Document => Document](
      setFieldValue("value",0.0),
      setFieldValue("field", field),
      setFieldValue("fnType",fnType)
    ).foldLeft(super.setupDoc(doc))((acc,fn)=>fn(acc))
  }
}
