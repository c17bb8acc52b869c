/*
 * Encodes each record as BSON bytes, emitting exactly one record per input.
 */
package ambience
package etl
package bson

import com.alvator.mongodb.BsonUtils
import monix.reactive.Observable

object BsonWriter
extends Builder {

    val stepType: ETLStepType =
        ETLStepType("bson.BsonWriter")

    def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
        Right(run)

    def run(from: Observable[ETLRecord]): Observable[ETLRecord] =
        // The output keeps none of the input's fields, only bytes and mime-type, which is the
        // shape the reader step decodes.
        from.map(doc => ETLRecord(
            "bytes" -> BsonUtils.toByteArray(doc),
            "mime-type" -> "application/x-bsonl"
        ))

}
