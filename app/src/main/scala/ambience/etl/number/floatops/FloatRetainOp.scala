package ambience.etl.number.floatops

import ambience.etl.ETLRecord

/** A statistic gathered over every record of a run, then inserted into each of them. */
trait FloatRetainOp {

  /** Takes the field's value of one record into the statistic. */
  def accumulate(field: String)(doc: ETLRecord): Unit

  /** Sets the result field of a record to the statistic of all the records accumulated. */
  def inserter(resultField: String): ETLRecord => ETLRecord
}
