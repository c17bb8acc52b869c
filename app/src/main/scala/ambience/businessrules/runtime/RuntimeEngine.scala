/*
 * Walks a graph of business rules over one ETL record and returns the transformed record. Starting
 * from the start rule, each rule may first run an entry chain and then evaluates its logic on the
 * resulting record. The true or false outcome picks the yes or no path, which may run another
 * chain and then jump to a further rule. All chains are built from one chain set, loaded on first
 * use and shared by every call on the engine instance.
 */
package ambience.businessrules.runtime

import ambience.api.ChainRunner.ChainNameSpec
import ambience.businessrules.model._
import ambience.etl.job.ChainBuilder
import ambience.etl.runtime.ChainRunnerImpl
import ambience.etl.{ETLChainSet, ETLLogger, ETLPosition, ETLRecord}
import ambience.module.UserDB
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.Info
import com.alvator.codex.CodexDB
import monix.eval.Task
import monix.reactive.Observable

object RuntimeEngine {
  def run(user:     User,
          rules:    BusinessRules,
          logger:   ETLLogger,
          position: ETLPosition,
          in:       ETLRecord): Task[ETLRecord] =
    new RuntimeEngine(user, rules, logger, position).run(in)
}

class RuntimeEngine(user: UserDB.User, rules: BusinessRules, logger: ETLLogger, position: ETLPosition) {
  lazy val codexDB    : CodexDB        = Elixir.get[CodexDB]
  lazy val chainRunner: ChainRunnerImpl = new ChainRunnerImpl(codexDB)
  /**
   * memoize keeps repeated runChain calls from reloading the chain set, and lazy means it is never
   * loaded if no rule has an effect.
   */
  lazy val chainSetT  : Task[ETLChainSet] =
    chainRunner.loadChainSet(user, ChainNameSpec(rules.chainsetName, "")).memoize

  def run(in: ETLRecord): Task[ETLRecord] = {
    // An empty start id means there are no rules to run, so the record passes through unchanged.
    if (rules.startRuleId.value.nonEmpty) runRule(in, rules.startRuleId)
    else Task.now(in)
  }

  def runRule(in: ETLRecord, ruleId: BRuleId): Task[ETLRecord] = {
    rules.rule(ruleId) match {
      case Some(rule) => runRule(in, rule)
      // An unknown rule id, including a bad path target, fails the whole Task instead of ending
      // the walk quietly.
      case None => Task.raiseError(new RuntimeException(s"Error locating ruleId $ruleId"))
    }
  }

  def runRule(in: ETLRecord, rule: BRule): Task[ETLRecord] = {
    for {
      _ <- logger.logT(position, Info(s"Running rule ${rule.label}"))
      a <- rule.onEntry.map(eff => runChain(eff, in)).getOrElse(Task.now(in))
      // Logic sees the record after onEntry. A rule with no logic counts as false and takes
      // noPath. Task captures any exception thrown during evaluation.
      bool <- Task {
        val wrapper = BsonLogicWrapper(a)
        rule.logic.exists(logic => LogicEngine.run(wrapper)(logic))
      }
      result <- applyResult(a, rule, bool)
    } yield result
  }

  def applyResult(in: ETLRecord, rule: BRule, bool: Boolean): Task[ETLRecord] = {
    val next = if (bool) rule.yesPath else rule.noPath
    for {
      b      <- next.effect.map(eff => runChain(eff, in)).getOrElse(Task.now(in))
      result <- next.target match {
        // The walk continues from the target rule with the record the path's effect produced.
        case Some(ruleId) => runRule(b, ruleId)
        case None         => Task.now(b)
      }
    } yield result
  }

  def runChain(eff: Effect, in: ETLRecord): Task[ETLRecord] = {
    for {
      chainSet <- chainSetT
      ret      <- runChain(chainSet, eff.chainName, in)
    } yield ret
  }

  def runChain(chainSet: ETLChainSet, chainName: String, in: ETLRecord): Task[ETLRecord] = {
    val builder = new ChainBuilder(chainSet, logger, user)
    val either  = builder.buildChain(None, chainName, None)
    either match {
      // Only the first record the chain emits is kept. If the chain emits nothing, the input
      // record is returned unchanged.
      case Right(flow) => flow(Observable.now(in)).firstOptionL.map(root => root.getOrElse(in))
      case Left(err)   => Task.raiseError(new RuntimeException(s"Error building chain: ${err.msg}"))
    }
  }
}
