/*
 * Turns records carrying encoded BSON under the bytes key back into records, one output per input.
 * This is the reverse of the writer step.
 */
package ambience
package etl
package bson

import com.alvator.mongodb.BsonUtils
import monix.reactive.Observable
import org.bson.BsonBinary

object BsonReader
extends Builder {

    val stepType: ETLStepType =
        ETLStepType("bson.BsonReader")

    def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
        Right(run)

    def run(from: Observable[ETLRecord]): Observable[ETLRecord] =
        from.flatMap { doc =>
            doc.get[BsonBinary]("bytes") match {
                case Some(bin) =>
                    Observable.now(BsonUtils.fromByteArray(bin.getData))
                // Records without a bytes binary are dropped from the stream rather than passed
                // through or failing it.
                case None =>
                    Observable.empty
            }
        }

}
