/*
 * Wraps a step's flow with debug logging: it logs when the input is subscribed, counts each
 * document before it enters the wrapped flow, and logs the total when the stream completes.
 */
package ambience.etl.job

import ambience.etl.Builder
import ambience.etl.Flow
import com.alvator.arch.LogMessage
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

class DebugFlow(cxt: Builder.Context, flow: Flow[Document, Document]) extends Flow[Document, Document] {
  private var count = 0

  def apply(from: Observable[Document]): Observable[Document] = {
    val eachRecord: Flow[Document, Document] = in =>
      in
        .doOnStart(_ => cxt.logT(LogMessage.Debug("Starting step")))
        .map(x => { count += 1; x })

    (eachRecord andThen flow)(from).doOnComplete(Task.defer(cxt.logT(buildMessage)))
  }

  def buildMessage: LogMessage =
    if (count == 1) LogMessage.Debug(s"Step Summary: 1 document processed")
    else LogMessage.Debug(s"Step Summary: $count documents processed")
}
