/*
 * Defines how an ETL step becomes a BSON flow: a Builder takes a Context and an ETLStep and
 * returns either a BuildError or a BsonFlow. The Context gives builders the chain-set identity,
 * credentials, a key-value store and logging. MockContext and NoLogContext are fixed contexts
 * where chain lookup and chain building always fail and get/put throw.
 */
package ambience.etl

import ambience.etl.Builder._
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import io.circe.DecodingFailure
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonString, BsonValue}

object Builder {
  /**
   * Left holds the failure and Right holds the built flow, the same shape as Builder.build.
   */
  type BuildFlow = Either[BuildError, BsonFlow]

  /**
   * Curried form for mapping over records: each record gets msg stored under the "_error" key
   * through updated.
   */
  def withError(msg: String): ETLRecord => ETLRecord = doc => withError(doc, msg)
  def withError(doc: ETLRecord, msg: String): ETLRecord = doc.updated("_error", BsonString(msg))

  final case class Credentials(ownerId: String, owner: String, groups: Set[String])

  trait Context {
    def chainSetId: ChainSetId

    def chainSetName: ChainSetName

    def position: ETLPosition

    def getChain(chainName: String): Option[ETLChain]

    def buildChain(
      chainName: String,
      stepCount: Option[Int] = None,
    ): Builder.BuildFlow

    def chainNames: Set[String]

    def logger: ETLLogger

    def credentials: Credentials

    def user: User

    def get(key: String): Option[BsonValue]

    def put(key: String, value: Option[BsonValue]): Unit

    def logStart(
      from: Observable[ETLRecord],
      msg: LogMessage,
    ): Observable[ETLRecord] =
      // The log Task runs once when the stream is subscribed, not once per record.
      from.doOnStart(_ => logT(msg))

    def logRecord(
      doc: ETLRecord,
      msg: LogMessage,
    ): Task[ETLRecord] =
      // Runs logT, then yields the same doc unchanged, so it fits into a per-record mapEval.
      logT(msg).as(doc)

    def logT(msg: LogMessage): Task[Unit]
  }
}

trait Builder {
  def stepType: ETLStepType

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow]

  /**
   * With stepType X this gives the message "Can't read X", with both the step and the failure
   * wrapped in Some.
   */
  def error(step: ETLStep)(err: DecodingFailure): BuildError =
    BuildError(s"Can't read $stepType", step, err)

  /**
   * Default gives no explanation; builders that have one override this.
   */
  def explain(step: ETLStep): Task[Option[String]] =
    Task.now(None)
}

final case class BuildError(
  msg: String,
  step: Option[ETLStep] = None,
  err: Option[Throwable] = None,
)

object BuildError {
  /**
   * Lets callers pass a raw step and throwable without wrapping them in Some.
   */
  def apply(msg: String, step: ETLStep, err: Throwable): BuildError =
    BuildError(msg, Some(step), Some(err))
}

object MockContext extends Builder.Context {
  def chainSetId: ChainSetId = ChainSetId("mock")

  def chainSetName: ChainSetName = ChainSetName("mock")

  def position: ETLPosition = ETLPosition("mock", "mock", 0)

  def getChain(chainName: String): Option[ETLChain] = None

  def buildChain(
    chainName: String,
    stepCount: Option[Int] = None,
  ): Builder.BuildFlow = Left(BuildError("Mock"))

  val chainNames: Set[String] = Set.empty

  def logger: ETLLogger = DefaultETLLogger

  def credentials: Builder.Credentials =
    Builder.Credentials("MockId", "Mock", Set.empty)

  def user: User =
    User("MockId", "Mock", "mock@email", Set.empty, Set.empty, true)

  /**
   * Throws rather than returning None, so any code that reads context state fails at once.
   */
  def get(key: String): Option[BsonValue] =
    throw new UnsupportedOperationException("No get on MockContext")

  def put(key: String, value: Option[BsonValue]): Unit =
    throw new UnsupportedOperationException("No put on MockContext")

  /**
   * A no-op, so logStart and logRecord only pass data through.
   */
  def logT(msg: LogMessage): Task[Unit] = Task.unit
}

object NoLogContext extends Builder.Context {
  def chainSetId: ChainSetId = ChainSetId("nolog")

  def chainSetName: ChainSetName = ChainSetName("nolog")

  def position: ETLPosition = ETLPosition("mock", "mock", 0)

  def getChain(chainName: String): Option[ETLChain] = None

  def buildChain(
    chainName: String,
    stepCount: Option[Int] = None,
  ): Builder.BuildFlow = Left(BuildError("Mock"))

  val chainNames: Set[String] = Set.empty

  /**
   * Differs from MockContext only in its ids, its get/put messages and this logger.
   */
  def logger: ETLLogger = NoLogger

  def credentials: Builder.Credentials =
    Builder.Credentials("MockId", "Mock", Set.empty)

  def user: User =
    User("MockId", "Mock", "mock@email", Set.empty, Set.empty, true)

  def get(key: String): Option[BsonValue] =
    throw new UnsupportedOperationException("No get on NoLogContext")

  def put(key: String, value: Option[BsonValue]): Unit =
    throw new UnsupportedOperationException("No put on NoLogContext")

  def logT(msg: LogMessage): Task[Unit] = Task.unit
}
