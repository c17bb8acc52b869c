/*
 * Implements an ETL step that loads a rules chain and tags each record with the result of the
 * first matching rule. The step settings (test field, chain name, result field) are stored as Info
 * JSON, which buildPanel and savePanel read and write. run passes loadRules to OnceAction, which
 * fills a shared buffer with the chain's output records, and then runs applyRules on each incoming
 * record against that buffer.
 */
package ambience.etl.compare

import io.circe._, io.circe.syntax._, io.circe.generic.auto._
import cats.implicits._
import cats.data.OptionT
import monix.eval.Task
import monix.reactive.Observable
import scala.collection.mutable.ListBuffer
import ambience.bson.BsonETL
import ambience.etl._, Helpers._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.LogMessage

object RulesCheckChain extends PanelBuilder {
  val stepType = ETLStepType("compare.RulesCheckChain")

  final case class Info(
    testField:   String = "",
    rulesChain:  String = "",
    resultField: String = ""
  )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    getChainChoices(cxt.user, cxt.chainSetId) map { chainChoices =>
      // Step JSON that fails to decode falls back to an all-empty Info rather than failing the
      // panel.
      val info = step.json.as[Info].toOption getOrElse Info()
      val testField   = PanelItem.text("testField", "Test Field", info.testField)
      val rulesChain  = PanelItem.select(
        "rulesChain", "Rules Chain", Json.fromString(info.rulesChain), chainChoices
      )
      val resultField = PanelItem.text("resultField", "Result Field", info.resultField)
      Panel(List(testField, rulesChain, resultField))
    }

  def savePanel(
    cxt: PanelBuilder.Context, step: ETLStep, results: Json
  ): Task[String Either ETLStep] =
    Task {
      // A decode failure becomes Left with circe's message, and the step is left unchanged.
      results.as[Info].bimap(_.message, { info =>
        step.copy(json = info.asJson)
      })
    }

  def build(cxt: Builder.Context, step: ETLStep): BuildError Either BsonFlow =
    step.json.as[Info].bimap(error(step, _), { info => from => run(cxt)(info)(from) })

  def run(
    cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]
  ): Observable[ETLRecord] = {
    val holder = ListBuffer.empty[ETLRecord]
    val flow = OnceAction(cxt, loadRules(cxt, info, holder))(from)
    // holder.toList is read inside the lambda, once per record, so it sees whatever loadRules has
    // put into the buffer.
    flow flatMap { doc => Observable.fromTask(applyRules(cxt, info, holder.toList)(doc)) }
  }

  def loadRules(cxt: Builder.Context, info: Info, holder: ListBuffer[ETLRecord]): Task[Unit] = {
    val params = ETLRecord()
    cxt.buildChain(info.rulesChain) match {
      // The chain runs on a single empty record, and every record it emits is kept as a rule.
      case Right(flow) =>  flow(Observable(params)).toListL flatMap { docs =>
        cxt.logT(LogMessage.Info(s"Loaded ${docs.size} rules from ${info.rulesChain}")) flatMap { _ =>
          Task(holder ++= docs) map { _ => () }
         }
       }
      // A chain that fails to build is only logged, and holder stays empty.
      case Left(err)   => cxt.logT(LogMessage.Error(s"Error loading chain ${info.rulesChain}: $err"))
    }
  }

  def applyRules(
    cxt: Builder.Context, info: Info, rulesList: List[ETLRecord])(doc: ETLRecord
  ): Task[ETLRecord] = {
    val test = BsonETL.get(doc, info.testField)
    val optResult = OptionT(RulesCheckField.getRules(cxt, rulesList)) flatMap { rules =>
      OptionT(Task(rules find { _ apply test })) flatMap { found =>
        OptionT(Task(found.result)) flatMap { result =>
          OptionT(Task(Option(BsonETL.put(doc, info.resultField, result)))) map { doc => doc }
        }
      }
    }
    // If no rules come back, no rule matches, or the match has no result, the record passes
    // through unchanged.
    optResult getOrElse doc
  }
}
