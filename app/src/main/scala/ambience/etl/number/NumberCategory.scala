/*
 * Lists every number step's builder once; definition exposes their step types under
 * Category.number and register adds each builder to StepBuilderRegistry.
 */
package ambience
package etl
package number

/** The number steps: arithmetic on fields, rounding, statistics merged per group or retained on every record. */
object NumberCategory extends ETLNodeCategory {

  /**
   * Lazy, so the builders are first referenced when all is read; the order here is the order of
   * the step types in definition.
   */
  lazy val all: List[Builder] = List(
    Add, Subtract, Multiply, Divide, Remainder, Percent, Max, Min,
    RoundDown, RoundUp, RoundHalfUp, RoundHalfDown, RoundHalfEven, ToCeiling, ToFloor,
    SumMerge, ProductMerge, AverageMerge, MedianMerge, VarianceMerge, StandardDeviationMerge, MaxMerge, MinMerge,
    SumRetain, ProductRetain, AverageRetain, MedianRetain, VarianceRetain, StandardDeviationRetain, MaxRetain, MinRetain,
    Describe, Log10, LogN,
    integerops.AddFields, integerops.DivideRemainderField, integerops.DivideSeparateField, integerops.Random,
    integerops.Accumulate, longops.Accumulate, floatops.Accumulate, decimalops.Accumulate)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.number", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
