/*
 * Runs ETL chains over an observable stream of documents. A chain comes either from an ad-hoc list
 * of steps or from a stored chain set looked up by name or id. Stored sets are loaded raw, then
 * passed through ImportResolver. ChainBuilder then turns the named chain into a function that is
 * applied to the initial stream. A build failure comes back as an Observable error rather than a
 * thrown exception.
 */
package ambience.etl.runtime

import ambience.api.ChainRunner
import ambience.etl.ChainSetLoader.getRawChainSet
import ambience.etl._
import ambience.etl.job.ChainBuilder
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexDB
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

class  ChainRunnerImpl(codexDB : CodexDB) extends ChainRunner with LoggingHelper2 {
  import ambience.api.ChainRunner._

  def runChain(user : User, description : String, chain : List[ChainStep], init : Observable[Document]) : Observable[Document] = {
    log.info(s"runChain $description for ${user.name}")
    val steps = chain.map(buildStep).toVector
    // The steps become one chain called "ChainRunnerLogic" in an otherwise empty set; buildChain
    // below looks it up by that same name, so the two strings must match.
    val chainSet = ETLChainSet(workgroups = Nil) :+ ETLChain("ChainRunnerLogic", description, "", "", "", steps)
    val builder = new ChainBuilder(chainSet, DefaultETLLogger, user)
    builder.buildChain(None, "ChainRunnerLogic", None) match {
      case Right(flow) =>
        flow(init)
      case Left(err) =>
        // A missing failing step or cause adds an empty string, so the message keeps its shape.
        val msg = s"ChainRunner Error: ${err.msg} ${err.step.map(_.name).getOrElse("")} ${err.err.map(_.getMessage).getOrElse("")}"
        log.error(msg)
        Observable.raiseError(new RuntimeException(msg))
    }
  }

  def runChain(user : User, chainSpec: ChainSpec, init : Observable[Document]) : Observable[Document] =
    // fromTask defers loading until subscription; the chain name is taken from the spec.
    Observable.fromTask(loadChainSet(user, chainSpec)).flatMap(cs =>runChain(user, cs, chainSpec.chainName, init))

  def runChain(user : User, chainSet : ETLChainSet, chainName : String, init : Observable[Document]) : Observable[Document] =
    new ChainBuilder(chainSet, DefaultETLLogger, user).buildChain(None, chainName, None) match {
      case Right(flow) =>
        flow(init)
      case Left(err) =>
        Observable.raiseError(new RuntimeException(s"Error building chain: ${err.msg}"))
    }

  def loadChainSet(user : User, chainSpec: ChainSpec) : Task[ETLChainSet] =
    // Imports are resolved only after the raw set has loaded.
    loadRawChainSet(user, chainSpec).flatMap(ImportResolver(user, _))

  def loadRawChainSet(user : User, chainSpec: ChainSpec) : Task[ETLChainSet] = chainSpec match {
    case ChainNameSpec(name, _) => loadRawChainSetByName(user, ChainSetName(name))
    case ChainIdSpec(id, _) => loadRawChainSetById(user, ChainSetId(id))
  }

  def loadRawChainSetByName(user : User, chainSetName : ChainSetName) : Task[ETLChainSet] = getRawChainSet(user, chainSetName).map {
    case Some(etlChainSet)  => etlChainSet
    // Throwing inside map fails the returned Task instead of returning an empty set.
    case None => throw new RuntimeException(s"ChainSet ${chainSetName} not found")
  }

  def loadRawChainSetById(user : User, chainSetId: ChainSetId) : Task[ETLChainSet] = getRawChainSet(user, chainSetId).map {
    case Some(etlChainSet)  => etlChainSet
    case None => throw new RuntimeException(s"ChainSetId ${chainSetId} not found")
  }

  /**
   * The step type string is converted through ETLStepType, and the step's json is passed through
   * unchanged.
   */
  def buildStep(step : ChainStep) : ETLStep = {
    val s = ETLStepType(step.stepType)
    ETLStep(s, json = step.json)
  }

}
