/*
 * A partial function that collect uses to keep only the MongoDBConsumer instances among consumers,
 * already typed as MongoDBConsumer.
 */
package ambience.adhocreport.report.stream

import scala.runtime.AbstractPartialFunction

/** Selects the MongoDBConsumer instances among consumers */
final class MongoDBConsumerMatch extends AbstractPartialFunction[Consumer, MongoDBConsumer] with Serializable {
  def isDefinedAt(x: Consumer): Boolean = x match {
    case _: MongoDBConsumer => true
    case _                  => false
  }
  /**
   * Testing and casting in one match avoids a separate isDefinedAt check, and any other consumer
   * goes to default.
   */
  override def applyOrElse[A1 <: Consumer, B1 >: MongoDBConsumer](x: A1, default: A1 => B1): B1 = x match {
    case m: MongoDBConsumer => m
    case _                  => default(x)
  }
}
