package ambience.dataMixer.mix

import ambience.datablend.proc.Model
import monix.reactive.Observable

/** Selects a sample of records. */
object Sampler:

  /** Filter out all but `pc` records of each 100.
    *
    * @param records
    *   stream of records to be filtered.
    * @param pc
    *   1% steps of records to be passed.
    */
  def sample(records: Observable[Model.Desc], pc: Int): Observable[Model.Desc] =
    pc match
      case 0   => Observable.empty
      case 100 => records
      case _   => sampleOther(records, pc)

  /* Handle the percentages strictly between 0 and 100. */
  private def sampleOther(records: Observable[Model.Desc], pc: Int) =
    // Reduce pc/100 to lowest terms: pc 30 gives divisor 10, so 3 of every 10 records pass.
    val divisor = gcd(pc, 100)
    val take    = pc / divisor
    val chunk   = 100 / divisor

    // Each window keeps its first take records and drops the rest of the chunk.
    records
      .bufferSliding(take, chunk)
      .flatMap(s => Observable.fromIterable(s))

  // Greatest Common Divisor
  private def gcd(a: Int, b: Int): Int =
    if b == 0 then a else gcd(b, a % b)
