/*
 * Pairs source records with target descriptions by blending word frequencies per column, and
 * stores or streams the pairs. The companion builds a source and a target DataAnalysis, then wraps
 * them in a MixRunner. Each run builds a fresh WordFrequencyBlend from the patched target records
 * and three weighted columns. It then streams the chosen source records through the sampler, the
 * source patcher and the blend. createMix collects one run into a temporary collection named after
 * a new UUID.
 */
package ambience.dataMixer.mix

import java.util.UUID.randomUUID

import ambience.dataMixer.editing.DataAnalysis
import ambience.datablend.DSPanelModel
import ambience.datablend.model.{MixerModel, MixerModelSupport}
import ambience.datablend.model.MixerModelSupport.MixerColumn
import ambience.datablend.proc.Model.{Desc, PairData}
import ambience.datablend.proc.{Patcher, WordFrequencyBlend}
import ambience.etl.ETLRecord
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.MongoDB
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document

object MixRunner {
  /**
   * Builds the source analysis from the given records, cut to the source's chosen columns. Only
   * the target analysis is fetched through DataAnalysis.run.
   */
  def withSourceRecords(recordsO: Observable[ETLRecord], mongoDB: MongoDB, record: MixerModel, user: User): Task[MixRunner] = {
    import record.{source, target}

    for {
      md ← DataAnalysis.extractData(recordsO, MixerModelSupport.ChosenCols.of(source))
      sa ← DataAnalysis.analyze(source.definitions)(md)
      ta ← DataAnalysis.run(user, DSPanelModel.Request(target.dataset.dataset, target.definitions))
    } yield new MixRunner(record, sa, ta)
  }

  /**
   * The two analyses run one after the other, source first, because the for-comprehension chains
   * the Tasks.
   */
  def apply(record: MixerModel, user: User): Task[MixRunner] =
    for {
      sa ← DataAnalysis.run(user, DSPanelModel.Request(record.source.dataset.dataset, record.source.definitions))
      ta ← DataAnalysis.run(user, DSPanelModel.Request(record.target.dataset.dataset, record.target.definitions))
    } yield new MixRunner(record, sa, ta)
}

class MixRunner(
    record: MixerModel, sourceAnalysis: DataAnalysis,
    targetAnalysis: DataAnalysis) extends LoggingHelper2 {
  private val model = record.mixer
  /**
   * Slot order matters: makeBlend reads patched word frequencies by column index 0 to 2 and checks
   * channels 1 to 3.
   */
  val sourcePatcher = new Patcher(Vector(model.sourcePatches.first, model.sourcePatches.second, model.sourcePatches.third))
  private val targetPatcher = new Patcher(Vector(model.targetPatches.first, model.targetPatches.second, model.targetPatches.third))
  implicit val scheduler: Scheduler = Scheduler.global

  def createMix(): Task[String] = {
    val mixId = randomUUID.toString
    nextMix(mixId)
  }

  private def nextMix(mixId: String): Task[String] =
    for {
      cltn ← Elixir.get[CodexDB].getTempCodexCollection(s"Mix-$mixId")
      // With the default arguments only the first ten source records, before sampling, are mixed
      // and stored.
      pds ← run().toListL
      reply ← cltn.insertManyT(
        pds.map(pd ⇒ Document("data" → BsonDocument(pd.asJson.noSpaces))))
      _ ← Task(log.info(s"Inserted ${reply.getInsertedIds.size} records for <$mixId>"))
    } yield mixId

  /**
   * For example, start 20 and numToPull 10 takes records 20 to 29, and slice stops early at the
   * end of the list. The sampler may then drop some of them.
   */
  def run(start: Int = 0, numToPull: Int = 10): Observable[PairData] =
    Observable.fromTask(makeBlend()).flatMap { blend ⇒
      val recordsObs = Observable.fromIterable(sourceAnalysis.records.slice(start, start + numToPull))

      Sampler.sample(recordsObs, model.sample)
        .map(sourcePatcher.patch)
        .map(executeOn(blend))
    }

  def runToEnd(start: Int = 0): Observable[PairData] =
    Observable.fromTask(makeBlend()).flatMap { blend ⇒
      val recordsObs = Observable.fromIterable(sourceAnalysis.records.drop(start))

      Sampler.sample(recordsObs, model.sample)
        .map(sourcePatcher.patch)
        .map(executeOn(blend))
    }

  def runProgressUpdates(): Observable[String] =
    // Emits one count per emitted pair, such as "1/250" when rowCount is 250.
    run().zipWithIndex.map { case (_, processed) ⇒ s"${processed + 1}/${sourceAnalysis.rowCount}" }

  def makeBlend(): Task[WordFrequencyBlend] = Task {
    println("MixRunner starting")

    val targetDesc = targetAnalysis.records.map(targetPatcher.patch)
    val sourceWFs = sourcePatcher.patch(sourceAnalysis.wordFrequencies)
    val targetWFs = targetPatcher.patch(targetAnalysis.wordFrequencies)
    val columnPatches: Vector[MixerColumn] = Vector(model.columns.first, model.columns.second, model.columns.third)

    val columns =
      columnPatches.zipWithIndex map { case (mb, idx) ⇒
        // Sums source and target frequencies for the same column index, so each patched vector
        // must hold at least three entries.
        val wf = sourceWFs(idx) + targetWFs(idx)
        // Channels are numbered from 1; unpatched columns carry no weight
        val weighting =
          if (sourcePatcher.hasChannel(idx+1) || targetPatcher.hasChannel(idx+1))
            // Good and bad are percentages, so good 75 becomes a plus weight of 0.75.
            WordFrequencyBlend.Weighting(essential = false, plus = mb.good/100.0, minus = mb.bad/100.0)
          else
            WordFrequencyBlend.Weighting(essential = false, 0, 0, 0)

        WordFrequencyBlend.Column(wf, weighting)
      }

    new WordFrequencyBlend(targetDesc.toArray, columns.toArray)
  }

  /**
   * Keeps the original source row, the best matching target's original row and the serialized
   * certainty of the match.
   */
  def executeOn(blend: WordFrequencyBlend)(in: Desc): PairData = {
    val result = blend.run(in)
    PairData(in.original, result.desc.original, result.certainty.serialize())
  }
}
