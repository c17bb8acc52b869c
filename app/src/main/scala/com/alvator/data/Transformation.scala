/*
 * Chains transformers: each output record of one stage goes through the next stage's
 * processRecord, and the outputs are joined with +.
 */
package com.alvator.data

import com.alvator.data2.DataSchema

class Transformation(val transformer: Transformer, val next: Option[Transformation]) extends Transformer {
  def schema: DataSchema = transformer.schema
  def startData(): TransformOut = {
    val to = transformer.startData()
    next.map { n =>
      // The next stage's own startup output comes first, so it starts before any records reach it.
      n.startData() + process(to, n)
    } getOrElse to
  }
  def processRecord(dm: DataMap): TransformOut = {
    val to = transformer.processRecord(dm)
    next.map(process(to, _)) getOrElse to
  }
  def endData(): TransformOut = {
    val to = transformer.endData()
    // Records piped down from this stage's end come before the next stage's endData, so it
    // finishes last.
    next.map(n => process(to, n) + n.endData()) getOrElse to
  }

  override def toString(): String = {
    s"Transform(${transformer.getClass.getSimpleName}->${next.toString})"
  }

  // feeds every record of the given output through the next transformation
  private def process(to: TransformOut, tf: Transformation): TransformOut = to.iterator.foldLeft(NothingOut: TransformOut)((ret, dm) => ret + tf.processRecord(dm))
}
