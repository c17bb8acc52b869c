/*
 * An ETL step that, for each record, reads a list of rule documents from one field, finds the
 * first rule whose operator matches the value of a test field, and writes that rule's Result into
 * a result field. The three field names live in Info, which is edited through a three-item text
 * panel and decoded from the step's JSON when the flow is built. Rules are rebuilt from every
 * record. Rules that fail to parse are logged as warnings and dropped, and the rest keep their
 * array order.
 */
package ambience
package etl
package compare

import ambience.bson._
import serverui._

import ambience.panel.Panel
import cats.data.OptionT
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.bson.Ordering
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson._

import scala.jdk.CollectionConverters._

object RulesCheckField extends PanelBuilder {

  val stepType: ETLStepType = ETLStepType("compare.RulesCheckField")

  final case class Info(
    testField:   String = "",
    rulesField:  String = "",
    resultField: String = ""
  )

  /**
   * The argument is the test field's value, None when the record lacks that field.
   */
  type RuleFn = Option[BsonValue] => Boolean

  val TrueRuleFn:  RuleFn = _ => true
  val FalseRuleFn: RuleFn = _ => false

  /**
   * A rule without Result can still match, but then nothing is written.
   */
  case class Rule(fn: RuleFn, result: Option[BsonValue]) {
    def apply(test: Option[BsonValue]): Boolean = fn(test)
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Stored JSON that fails to decode yields blank fields instead of failing the panel.
    val info = step.json.as[Info].toOption getOrElse Info()

    val testField   = PanelItem.text("testField",   "Test Field",   info.testField)
    val rulesField  = PanelItem.text("rulesField",  "Rules Field",  info.rulesField)
    val resultField = PanelItem.text("resultField", "Result Field", info.resultField)

    Task(Panel(List(testField, rulesField, resultField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success, run with cxt and info applied is the
    // flow.
    step.json.as[Info] bimap (error(step, _), run(cxt))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from mapEval applyRules(cxt, info)

  // Writes the result of the first matching rule into the result field; the document is unchanged otherwise.
  def applyRules(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    val test = BsonETL.get(doc, info.testField)

    val optResult = for {
      // A missing or non-array rules field ends the chain with None.
      rulesArray <- OptionT(Task(BsonETL.get(doc, info.rulesField) flatMap asArray))
      rules      <- OptionT(getRulesFromArray(cxt, rulesArray))
      // The first match in array order wins, so a "default" rule listed first hides every rule
      // after it.
      found      <- OptionT(Task(rules find (_(test))))
      result     <- OptionT(Task(found.result))
      doc        <- OptionT(Task(Option(BsonETL.put(doc, info.resultField, result))))
    } yield doc

    // Any None along the chain returns the record untouched.
    optResult getOrElse doc
  }

  def getRulesFromArray(cxt: Builder.Context, docs: BsonArray): Task[Option[List[Rule]]] =
    // Array elements that are not documents are skipped without a warning.
    getRules(cxt, docs.getValues.asScala.collect { case a: BsonDocument => ETLRecord(a) }.toList)

  def getRules(cxt: Builder.Context, docs: List[ETLRecord]): Task[Option[List[Rule]]] = {
    val all           = docs map buildRule
    val (msgs, rules) = all.separate

    // Always yields Some, even for an empty list, so the chain goes on and simply finds no match.
    Task.sequence(msgs map cxt.logT) as Some(rules)
  }

  def buildRule(rule: ETLRecord): Either[LogMessage, Rule] = {
    val result = rule.get[BsonValue]("Result")

    rule.get[BsonString]("Op").map(_.getValue) match {
      case Some("=" | "==")  => Right(Rule(eq(rule),         result))
      case Some("!=" | "<>") => Right(Rule(not(eq(rule)),    result))
      case Some("<")         => Right(Rule(lt(rule),         result))
      case Some("<=")        => Right(Rule(lte(rule),        result))
      case Some(">")         => Right(Rule(gt(rule),         result))
      case Some(">=")        => Right(Rule(gte(rule),        result))
      case Some("exists")    => Right(Rule(exists(rule),     result))
      case Some("in")        => Right(Rule(in(rule),         result))
      case Some("missing")   => Right(Rule(not(exists(rule)), result))
      case Some("default")   => Right(Rule(TrueRuleFn,       result))
      case Some(x)           => Left(LogMessage.Warn(s"Unknown Op field in rule: $x"))
      case _                 => Left(LogMessage.Warn(s"No Op field in rule"))
    }
  }

  /**
   * False results from a missing test or Value are inverted too, so "!=" matches a record whose
   * test field is absent.
   */
  def not(fn: RuleFn): RuleFn =
    test => !fn(test)

  /**
   * Compares with the bson Ordering; a missing test value or missing Value gives false.
   */
  def lt(rule: ETLRecord)(test: Option[BsonValue]): Boolean = {
    val optResult = for {
      test  <- test
      value <- rule.get[BsonValue]("Value")
    } yield Ordering.compare(test, value) < 0

    optResult getOrElse false
  }

  def gt(rule: ETLRecord)(test: Option[BsonValue]): Boolean = {
    val optResult = for {
      test  <- test
      value <- rule.get[BsonValue]("Value")
    } yield Ordering.compare(test, value) > 0

    optResult getOrElse false
  }

  def lte(rule: ETLRecord)(test: Option[BsonValue]): Boolean = {
    val optResult = for {
      test  <- test
      value <- rule.get[BsonValue]("Value")
    } yield Ordering.compare(test, value) <= 0

    optResult getOrElse false
  }

  def gte(rule: ETLRecord)(test: Option[BsonValue]): Boolean = {
    val optResult = for {
      test  <- test
      value <- rule.get[BsonValue]("Value")
    } yield Ordering.compare(test, value) >= 0

    optResult getOrElse false
  }

  def eq(rule: ETLRecord)(test: Option[BsonValue]): Boolean = {
    val optResult = for {
      test  <- test
      value <- rule.get[BsonValue]("Value")
    } yield Ordering.compare(test, value) == 0

    optResult getOrElse false
  }

  def in(rule: ETLRecord)(test: Option[BsonValue]): Boolean = {
    val optResult = for {
      test  <- test
      // Value must be a BSON array, and membership uses BsonValue equality rather than Ordering.
      value <- rule.get[BsonArray]("Value") map (_.getValues.asScala)
    } yield value contains test

    optResult getOrElse false
  }

  /**
   * Ignores the rule document and only checks that the test field is present.
   */
  def exists(rule: ETLRecord): RuleFn =
    test => test.isDefined

  def asArray(bv: BsonValue): Option[BsonArray] = bv match {
    case ba: BsonArray => Some(ba)
    case _ => None
  }
}
