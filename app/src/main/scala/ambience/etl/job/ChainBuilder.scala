/*
 * Builds one runnable flow from a named chain in a chain set by composing the flows of its enabled
 * steps, each made by the step builder that the registry holds for the step's type. Every step
 * gets a Context from the companion object. That context resolves nested chains using the current
 * chain's bracketed prefix, shares this builder's dictionary and user credentials, and drops debug
 * log messages unless the step has debug turned on.
 */
package ambience.etl.job

import ambience.etl.Builder.Context
import ambience.etl._
import ambience.module.UserDB
import com.alvator.arch.{LogMessage, LoggingHelper2}
import org.mongodb.scala.bson.BsonValue
import scala.collection.mutable.{HashMap => MutableMap}

class ChainBuilder(chainSet: ETLChainSet, val logger: ETLLogger, val user: UserDB.User) extends LoggingHelper2 {
  /**
   * Key-value store shared by every context made from this builder, so steps can hand values to
   * one another through put and get.
   */
  private val dictionary = new MutableMap[String, BsonValue]

  def chainSetId: ChainSetId = ChainSetId(chainSet._id)
  def chainSetName: ChainSetName = ChainSetName(chainSet.name)
  def ownerId: String = user.id
  def owner: String = user.name
  /**
   * The user's own name is added, so a role with the same name merges into one set entry.
   */
  def groups: Set[String] = user.roles.filter(_.enabled).map(_.name) + user.name

  def getChain(prefix: Option[String], chainName: String): Option[ETLChain] = {
    // The prefix is joined directly to the name: Some("[a]") with "load" looks up "[a]load".
    val fullName = prefix.map(p => s"$p$chainName").getOrElse(chainName)
    val ret = chainSet.chains.get(fullName)
    if (ret.isEmpty) log.warn(s"No chain found for getChain($prefix,$chainName)")
    ret
  }

  def buildChain(
    prefix: Option[String],
    chainName: String,
    stepCount: Option[Int] = None
  ): Builder.BuildFlow = {
    getChain(prefix, chainName) match {
      case Some(chain) =>
        // A count larger than the step list keeps all steps, and a count of zero or less keeps
        // none, which leaves just the empty flow.
        val steps = stepCount.map(n => chain.steps.take(n)).getOrElse(chain.steps)
        // Steps are indexed before disabled ones are skipped, so a position keeps the step's place
        // in the full list. Once any step fails to build, the Left result is kept and later steps
        // are not built.
        steps.zipWithIndex.foldLeft(Right(Flow.bsonEmpty): Builder.BuildFlow) {
          case (bf, (node, idx)) =>
            if (node.disabled) bf
            else {
              val pos = ETLPosition(chain.name, node.name, idx)
              val cxt = ChainBuilder.context(this, pos, node.debug)
              bf.flatMap(f => buildStep(cxt, node).map(g => f.andThen(g)))
            }
        }
      case None =>
        Left(BuildError(s"Chain $chainName not found"))
    }
  }

  def chainNames: Set[String] = chainSet.chains.keySet

  def buildStep(cxt: Context, node: ETLStep): Builder.BuildFlow = {
    // Identity flow, so a disabled step passes documents through unchanged.
    if (node.disabled) Right(x => x)
    else
      StepBuilderRegistry
        .get(node.stepType)
        .toRight(BuildError(s"Builder not found for ${node.stepType}", Some(node)))
        .flatMap(builder => builder.build(cxt, node).map(flow => maybeDebugFlow(cxt, node, flow)))
  }

  def maybeDebugFlow(cxt: Context, node: ETLStep, flow: BsonFlow): BsonFlow = {
    if (node.debug) new DebugFlow(cxt, flow)
    else flow
  }

  /**
   * Putting None deletes the key, so a later get returns None.
   */
  def put(key: String, value: Option[BsonValue]): Unit = {
    value match {
      case Some(v) => dictionary.put(key, v)
      case None    => dictionary.remove(key)
    }
  }

  def get(key: String): Option[BsonValue] = dictionary.get(key)
}

object ChainBuilder {
  // Returns the leading "[...]" part of a chain name, if there is one
  def prefix(chainName: String): Option[String] = {
    // With "[x]y", lastIndexOf gives 2, so the prefix is "[x]". The last "]" is used, so "[a]b]c"
    // gives "[a]b]".
    if (chainName.startsWith("[")) {
      val idx = chainName.lastIndexOf("]")
      if (idx > 0) Some(chainName.substring(0, idx + 1))
      else None
    } else None
  }

  def context(cb: ChainBuilder, pos: ETLPosition, isDebugFlag: Boolean): Builder.Context =
    new Context {
      def chainSetId: ChainSetId = cb.chainSetId
      def chainSetName: ChainSetName = cb.chainSetName
      // Nested lookups reuse the current chain's prefix, so a chain can name other chains of its
      // group by short name.
      def getChain(chainName: String): Option[ETLChain] = cb.getChain(prefix(pos.chainName), chainName)
      def logger: ETLLogger = cb.logger
      def credentials: Builder.Credentials = Builder.Credentials(cb.ownerId, cb.owner, cb.groups)
      def user: UserDB.User = cb.user
      def buildChain(
        chainName: String,
        stepCount: Option[Int] = None
      ): Builder.BuildFlow =
        cb.buildChain(prefix(pos.chainName), chainName, stepCount)
      def chainNames: Set[String] = cb.chainNames
      def position: ETLPosition = pos
      def get(key: String): Option[BsonValue] = cb.get(key)
      def put(key: String, value: Option[BsonValue]): Unit = cb.put(key, value)

      // Debug messages are only logged when the step has debugging enabled
      def logT(msg: LogMessage): monix.eval.Task[Unit] = {
        msg match {
          case _: LogMessage.Debug if isDebugFlag => logger.logT(position, msg)
          case _: LogMessage.Debug                => monix.eval.Task.unit
          case _                                  => logger.logT(position, msg)
        }
      }
    }
}
