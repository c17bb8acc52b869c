/*
 * Combines an upstream record stream with a current stream, drops tick records, and prefixes each
 * remaining record with the signature document stored in the builder context under DOC_FIELD.
 * mergeFlow packages this as a BsonFlow so a chain step can apply it to its input.
 */
package ambience.etl

import monix.reactive.Observable

object ETLDaemonHelper {
  val ID_FIELD = "elx-daemonId"
  val EXTRAS_FIELD = "elx-daemon-extras"
  val DOC_FIELD = "elx-daemon-signature-doc"
  val TICK_FIELD = "elx-daemon-tick"

  /**
   * Carries only TICK_FIELD, so merge discards it.
   */
  val TICK_DOC : ETLRecord = ETLRecord(TICK_FIELD -> true)

  def merge(cxt : Builder.Context, from : Observable[ETLRecord], current : Observable[ETLRecord]) : Observable[ETLRecord] = {
    val both = Observable.fromIterable(Seq(from, current))

    // tick documents only trigger processing and are dropped from the output
    val mapDoc : ETLRecord => Observable[ETLRecord]  = d => {
      if (d contains TICK_FIELD) Observable.empty
      else Observable(d)
    }

    // mergeMap subscribes to both streams concurrently, so their records interleave in arrival
    // order.
    both.mergeMap(x => x).flatMap(mapDoc).flatMap(mergeSignatureDoc(cxt, _))
  }

  def mergeFlow(cxt : Builder.Context, current : Observable[ETLRecord]) : BsonFlow = {
    from => merge(cxt, from, current)
  }

  /**
   * Errors the stream when the context has no value at DOC_FIELD or that value is not a document.
   */
  private def mergeSignatureDoc(cxt : Builder.Context, d : ETLRecord) : Observable[ETLRecord] = {
    val optSigDoc = cxt get DOC_FIELD flatMap { v =>
      if (v.isDocument) Some(ETLRecord(v.asDocument()))
      else None
    }

    optSigDoc match {
      case Some(sigDoc) => Observable(sigDoc ++ d)
      case None => Observable.raiseError(new IllegalArgumentException(DOC_FIELD + " not found in cxt. First step in chain must be ETLDaemonSignature"))
    }
  }
}
