package ambience.etl

import monix.eval.Task

object BsonFlow {
  /** What a flow does to each record, as run by mapEval. */
  type Op = ETLRecord => Task[ETLRecord]
}
