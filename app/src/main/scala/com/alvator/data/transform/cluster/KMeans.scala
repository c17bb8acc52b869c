/*
 * Groups points into k clusters with k-means: a Runner picks k random points as starting
 * centroids, assigns each point to its nearest centroid, recomputes centroids as member means, and
 * repeats until total dispersion settles or an iteration cap is hit. A Calc supplies distance and
 * averaging, so the same loop serves plain arrays and IdxArray values. run does one clustering;
 * repeatRun reuses one Runner, and so one random source, across attempts.
 */
package com.alvator.data.transform.cluster

import com.alvator.arch.LoggingHelper2

import scala.collection.mutable.ArrayBuffer
import scala.util.Random

object KMeans extends LoggingHelper2 {

  trait Calc[T] {
    def distance(t1: T, t2: T): Double

    def center(ts: IndexedSeq[T]): T
  }

  class ArrayCalc(len: Int) extends Calc[Array[Double]] {
    /**
     * Squared Euclidean distance with no square root, e.g. (0,0) to (3,4) gives 25; both arrays
     * must have length len.
     */
    override def distance(t1: Array[Double], t2: Array[Double]) = {
      require(t1.length == len, s"t1.length was ${t1.length} expected $len")
      require(t2.length == len, s"t2.length was ${t2.length} expected $len")
      t1.zip(t2).map(x => (x._1 - x._2) * (x._1 - x._2)).sum
    }

    /**
     * Component-wise mean of the members, e.g. [1,2] and [3,4] give [2,3].
     */
    override def center(ts: IndexedSeq[Array[Double]]) = {
      val result = Array.fill(len)(0.0)
      for (t <- ts) {
        for (i <- 0 until len) {
          result(i) += t(i)
        }
      }
      result.map(x => x / ts.length)
    }
  }

  case class IdxArray(idx: Int, data: Array[Double])

  class IdxArrayCalc(len: Int) extends Calc[IdxArray] {
    override def distance(t1: IdxArray, t2: IdxArray) = {
      require(t1.data.length == len, s"t1.length was ${t1.data.length} expected $len")
      require(t2.data.length == len, s"t2.length was ${t2.data.length} expected $len")
      t1.data.zip(t2.data).map(x => (x._1 - x._2) * (x._1 - x._2)).sum
    }

    override def center(ts: IndexedSeq[IdxArray]) = {
      val result = Array.fill(len)(0.0)
      for (t <- ts) {
        for (i <- 0 until len) {
          result(i) += t.data(i)
        }
      }
      // The mean is not an input point, so it is tagged with index -1.
      IdxArray(-1, result.map(x => x / ts.length))
    }
  }

  case class Result[T](dispersion: Double, clusters: IndexedSeq[Cluster[T]], iterationCount: Int)

  case class Cluster[T](dispersion: Double, centroid: T, members: IndexedSeq[T]) {
    override def toString: String = {
      // A header line, then one member per line indented by two spaces.
      s"Cluster($dispersion, $centroid)\n" + members.map(m => s"  ${m.toString}").mkString("\n") + "\n"
    }
  }

  // Runs the clustering `loop` times and keeps the result with the lowest dispersion
  def repeatRun[T](points: IndexedSeq[T], calc: Calc[T], k: Int, loop: Int): Result[T] = {
    val runner = new Runner(points, calc)
    (0 until loop).map(i => runner.run(k)).minBy(x => x.dispersion)
  }

  def run[T](points: IndexedSeq[T], calc: Calc[T], k: Int): Result[T] = {
    val runner = new Runner(points, calc)
    runner.run(k)
  }

  class Runner[T](
      points: IndexedSeq[T],
      calc: Calc[T],
      fixedSeedForRandom: Boolean = false,
      minChangeInDispersion: Double = 0.0000001,
      maxIterations: Int = 100) {
    /**
     * A fixed seed makes shuffles repeatable between Runner instances; otherwise the clock seeds
     * them.
     */
    private val random = if (fixedSeedForRandom) new Random(13) else new Random(System.currentTimeMillis())

    def run(k: Int): Result[T] = {
      val starting = chooseRandomCentroids(k)
      var result = buildResult(starting, 0)
      var lastDispersion = result.dispersion
      var dispersionChange = Double.PositiveInfinity
      // The initial assignment is iteration 0, so at most maxIterations recentring passes follow;
      // the loop ends early once dispersion moves by no more than minChangeInDispersion.
      while (result.iterationCount < maxIterations && dispersionChange > minChangeInDispersion) {
        val centroids = center(result.clusters)
        result = buildResult(centroids, result.iterationCount + 1)
        dispersionChange = math.abs(lastDispersion - result.dispersion)
        lastDispersion = result.dispersion
      }
      result
    }

    private def buildResult(centroids: IndexedSeq[T], iterationCount: Int): Result[T] = {
      val clusters = classify(centroids)
      val dispersion = computeDispersion(clusters)
      Result(dispersion, clusters, iterationCount)
    }

    private def chooseRandomCentroids(k: Int): IndexedSeq[T] = {
      // If k exceeds the point count, fewer centroids come back; equal points can give identical
      // starting centroids.
      random.shuffle(points).take(k)
    }

    private def classify(centroids: IndexedSeq[T]): IndexedSeq[Cluster[T]] = {
      // Slot i of members and dispersions belongs to centroid i.
      val members = Array.fill(centroids.length)(ArrayBuffer.empty[T])
      val dispersions = Array.fill(centroids.length)(0.0)
      for (pt <- points) {
        val distances = centroids.map(c => calc.distance(c, pt))
        // Tuples compare distance first, so a tie goes to the lower centroid index.
        val (shortestDistance, closestCentroid) = distances.zipWithIndex.min
        members(closestCentroid) += pt
        // Adds calc.distance as is, so with the calculators above (already squared) a member
        // 25 away contributes 25.
        dispersions(closestCentroid) += shortestDistance
      }
      centroids.zipWithIndex.map(x => Cluster(dispersions(x._2), x._1, members(x._2).toIndexedSeq))
    }

    private def center(clusters: IndexedSeq[Cluster[T]]): IndexedSeq[T] = {
      clusters.map(c => calc.center(c.members))
    }

    private def computeDispersion(clusters: IndexedSeq[Cluster[T]]): Double = {
      clusters.map(_.dispersion).sum
    }
  }

}
