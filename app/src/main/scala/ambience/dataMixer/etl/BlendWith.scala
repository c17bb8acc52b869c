/*
 * Runs a saved mixer over an ETL record stream. `run` loads the user's mixer records, picks the
 * one named by `mix`, feeds the incoming records through `MixRunner` and keeps only results whose
 * certainty reaches the threshold. Those results are serialised to JSON and passed through
 * `fromJson`. The panel methods and `build` all read step settings by deep-merging them over the
 * defaults in `InfoJson`.
 */
package ambience
package dataMixer
package etl

import module.UserDB.User
import dataMixer.mix.MixRunner
import datablend.model.MixerRecord
import ambience.etl.{BsonFlow, Builder, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelBuilder

import cats.implicits._
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.BsonUtils.fromJson
import com.alvator.arch.{Elixir, LoggingHelper2}
import io.circe.generic.auto._
import io.circe._
import io.circe.syntax._
import monix.eval
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object BlendWith extends PanelBuilder with LoggingHelper2 {

  private lazy val mongo: MongoDB = Elixir.get[MongoDB]

  override def stepType: ETLStepType = ETLStepType("mix.BlendWith")

  case class Info(mix: String = "", certainty: Int = 50)
  /**
   * Merging stored JSON over these defaults fills any missing key, so `mix` falls back to "" and
   * `certainty` to 50.
   */
  val InfoJson: Json = Info().asJson

  private def getRecords(user: User): Observable[MixerRecord] = {
    Observable.
      fromTask(management.DataMixerManager.get(user)).
      flatMap(json => Observable.fromIterable(json.asArray)).flatMap(arr => Observable.fromIterable(arr)).
      flatMap(recJson => Observable.fromIterable(recJson.as[MixerRecord].toOption))
  }
  private def getRecordsAsMap(user: User): eval.Task[Map[String, MixerRecord]] = {
    // If two records share a name, the later one wins in `toMap`.
    getRecords(user).map(rec => rec.name -> rec).toListL.map(_.toMap)
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): eval.Task[panel.Panel] = {
    import ambience.etl.serverui.PanelItem
    import panel.Panel

    getRecords(cxt.user).map(_.name).toListL.map { names =>
      val json = InfoJson deepMerge step.json
      val params = json.as[Info] getOrElse Info()

      val mix = PanelItem.text("mix", "Mix Id", params.mix, names)
      val certainty = PanelItem.integer("certainty", "Certainty (%)", params.certainty, false)

      Panel(List(mix, certainty))
    }.onErrorRecover {
      // Any failure shows an empty panel instead of failing the task.
      case ex: Throwable => log.error("buildPanel: " + ex, ex); Panel(Nil)
    }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): eval.Task[Either[String, ETLStep]] = {
    eval.Task {
      val json = InfoJson deepMerge results
      // A decode failure becomes its message on the Left.
      json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson deepMerge step.json
    // `run` is partly applied here, so the returned flow still takes the input stream.
    json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))
  }

  def run(cxt: Builder.Context)(params: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val modelT =
      for {
        recs <- getRecordsAsMap(cxt.user)
        resultOp = recs.get(params.mix) map (_.data)
        // An unknown mix id fails the task, and with it the whole output stream.
        result <- eval.Task fromEither resultOp.toRight(new RuntimeException(s"Could not read properties for mixer [${params.mix}]"))
      } yield result
    // certainty is given in percent
    val c = params.certainty.toDouble / 100
    val jsonO =
      for {
        model <- Observable fromTask modelT
        runner <- Observable fromTask MixRunner.withSourceRecords(from, mongo, model, cxt.user)
        data <- runner.runToEnd().filter(_.certainty.value >= c)
      } yield data.asJson.noSpaces
    jsonO.map(fromJson)
  }

}
