package ambience.adhocreport.report.stream

import ambience.adhocreport.report.stream.Consumer.{Field, FunctionType}

/** A consumer that computes one function (`fnType`) over one field of the records it matches. */
trait FnConsumer extends Consumer {
  def field: Field
  def fnType: FunctionType
}
