package ambience.etl.runtime

import ambience.etl.{BsonFlow, OpusConstants}
import org.bson.{BsonInt64}
import OpusConstants.{ElxIdx}

object RecordIndex {
  /** Numbers the documents in order, starting at 1, storing the index under ElxIdx. */
  def apply(): BsonFlow =
    from => {
      // The counter is created on each application, so every stream is numbered from 1
      // independently.
      var idx: Long = 0
      from
        .map{ doc =>
          idx = idx + 1
          doc.updated(ElxIdx -> new BsonInt64(idx))
        }
    }
}
