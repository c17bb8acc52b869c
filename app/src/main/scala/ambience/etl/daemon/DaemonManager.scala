package ambience.etl.daemon

import java.util.concurrent.atomic.AtomicLong

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import ambience.api.ChainRunner
import ambience.api.ChainRunner.ChainNameSpec
import ambience.etl.{DefaultETLLogger, ETLDaemonHelper, ETLRecord}
import ambience.etl.job.ChainBuilder
import ambience.etl.daemon.Model._
import ambience.module.UserDB
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.{CodexDB, CodexFilter}
import com.typesafe.config.Config
import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.syntax._
import monix.eval.Task
import monix.execution.{Cancelable, Scheduler}
import monix.execution.cancelables.SingleAssignCancelable
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Runs daemons: long-lived chains (first step `daemon.ETLDaemonSignature`) stored in `Daemons`. A daemon's chain is
 * built with its id and its job's parameters in the chain's context (`elx-daemonId`, `elx-daemon-extras`), gets one
 * start record (the same, with the tick marker) and runs until stopped; a chain that fails is
 * started again while its retry strategy has retries left, else it is marked Failed. Daemons run as the configured
 * daemon user (`ambience.etl.daemon.user-id`); `autoplay` starts the enabled autoplay daemons this runner may run.
 */
class DaemonManager(codexDB: CodexDB, config: Config) extends LoggingHelper2 {
  import DaemonManager._

  private implicit val scheduler: Scheduler = Scheduler.global

  lazy val settings: SystemSettingsInfo = SystemSettingsInfo(
    config.getString("ambience.etl.daemon.user-id"),
    config.getStringList("ambience.etl.daemon.runners").asScala.toList)

  /** This program's name among the runners. */
  lazy val runner: String = config.getString("ambience.etl.daemon.runner")

  private lazy val daemonsCltnT = codexDB.getCodexCollection("Daemons").memoize

  private final case class Running(cancelable: Cancelable, records: AtomicLong)

  private val running   = TrieMap.empty[String, Running]
  private val lastError = TrieMap.empty[String, String]

  def list: Task[List[Daemon]] =
    daemonsCltnT.flatMap(_.findO().toListL).map(_.flatMap(fromDoc))

  def get(id: String): Task[Option[Daemon]] =
    daemonsCltnT.flatMap(_.findOneO(CodexFilter.Eq("_id", BsonString(id))).firstOptionL).map(_.flatMap(fromDoc))

  def save(d: Daemon): Task[Unit] =
    daemonsCltnT.flatMap(_.upsertOneT(CodexFilter.Eq("_id", BsonString(d._id)), Document(d.asJson.noSpaces))).void

  /** Each daemon with the records its chain has passed on since it was started here, and its last error. */
  def states: Task[List[DaemonState]] =
    list.map(_.map(d => DaemonState(d, running.get(d._id).map(_.records.get).getOrElse(0L), lastError.get(d._id))))

  /** Starts the daemon with its retries renewed; Left is a DaemonActionResponse. */
  def start(id: String): Task[Either[String, Daemon]] =
    get(id).flatMap {
      case None                           => Task.now(Left(DaemonActionResponse.error(id, "Daemon not found")))
      case Some(d) if !d.enabled          => Task.now(Left(DaemonActionResponse.error(id, "Daemon not enabled")))
      case Some(d) if running.contains(id) => Task.now(Right(d))
      case Some(d) =>
        Elixir.get[UserDB].getUserById(settings.daemonUserId).flatMap {
          case None => Task.now(Left(DaemonActionResponse.error(id, s"Daemon user ${settings.daemonUserId} not found")))
          case Some(user) =>
            val fresh = d.copy(retryStrategy = d.retryStrategy.copy(retriesRemaining = d.retryStrategy.count))
            lastError.remove(id)
            launch(fresh, user).map(Right(_))
        }
    }

  /** Stops a running daemon; Left is a DaemonActionResponse. */
  def stop(id: String): Task[Either[String, Daemon]] =
    running.remove(id) match {
      case None =>
        get(id).flatMap {
          case Some(d) if d.isRestarting => setStatus(id, "Idle").map(_.toRight(DaemonActionResponse.notRunning(id)))
          case _                         => Task.now(Left(DaemonActionResponse.notRunning(id)))
        }
      case Some(r) =>
        r.cancelable.cancel()
        val stopping = setStatus(id, "Stopping")
        stopping.flatMap { _ =>
          setStatus(id, "Idle")
        }.map(_.toRight(DaemonActionResponse.notRunning(id)))
          .timeout(StopTimeout)
          .onErrorHandle {
            case _: java.util.concurrent.TimeoutException => Left(DaemonActionResponse.timeout(id))
            case ex                                       => Left(DaemonActionResponse.error(id, ex.getMessage))
          }
    }

  /** Starts the enabled autoplay daemons meant for this runner (all when no runners are listed). */
  def autoplay(): Task[Unit] =
    if (settings.daemonRunners.nonEmpty && !settings.daemonRunners.contains(runner)) Task.unit
    else list.flatMap { all =>
      Task.traverse(all.filter(d => d.autoplay && d.enabled && (d.preferred.isEmpty || d.preferred == runner))) { d =>
        start(d._id).map(_.left.foreach(msg => log.warn(s"Can't start daemon ${d._id}: $msg")))
      }.void
    }

  private def launch(d: Daemon, user: User): Task[Daemon] = {
    val started = d.copy(status = "Running", actual = runner)
    save(started).map { _ =>
      val records    = new AtomicLong()
      val cancelable = SingleAssignCancelable()
      if (running.putIfAbsent(d._id, Running(cancelable, records)).isEmpty) {
        cancelable := run(d, user)
          .doOnNext(_ => Task(records.incrementAndGet()).void)
          .completedL
          .runAsync {
            case Right(_) => if (running.remove(d._id).nonEmpty) setStatus(d._id, "Idle").runAsyncAndForget
            case Left(ex) => if (running.remove(d._id).nonEmpty) failed(started, user, ex).runAsyncAndForget
          }
      }
      started
    }
  }

  // the daemon's id and parameters are in the chain's context from the start, for the steps that read them when built
  private def run(d: Daemon, user: User): Observable[ETLRecord] =
    Observable.fromTask(Elixir.get[ChainRunner].loadChainSet(user, ChainNameSpec(d.job.chainset, d.job.chain))).flatMap { cs =>
      val start   = startRecord(d)
      val builder = new ChainBuilder(cs, DefaultETLLogger, user)
      builder.put(ETLDaemonHelper.ID_FIELD, start.get(ETLDaemonHelper.ID_FIELD))
      builder.put(ETLDaemonHelper.EXTRAS_FIELD, start.get(ETLDaemonHelper.EXTRAS_FIELD))
      builder.buildChain(None, d.job.chain, None) match {
        case Right(flow) => flow(Observable.evalDelayed(StartDelay, start))
        case Left(err)   => Observable.raiseError(new RuntimeException(s"Can't build daemon chain ${d.job.chain}: ${err.msg}"))
      }
    }

  // retried while the strategy has retries left, after the delay it gives (strategy.delaySecs, else 5 s)
  private def failed(d: Daemon, user: User, ex: Throwable): Task[Unit] = {
    log.error(s"Daemon ${d._id} failed: $ex")
    lastError.put(d._id, String.valueOf(ex.getMessage))
    val retry = d.retryStrategy
    if (retry.retriesRemaining > 0) {
      val delay = retry.strategy.hcursor.get[Int]("delaySecs").getOrElse(5).seconds
      val next  = d.copy(retryStrategy = retry.copy(retriesRemaining = retry.retriesRemaining - 1))
      setStatus(d._id, "Restarting") >> Task.sleep(delay) >> get(d._id).flatMap {
        // not restarted when stopped or disabled meanwhile
        case Some(now) if now.isRestarting && now.enabled => launch(next, user).void
        case _                                             => Task.unit
      }
    } else setStatus(d._id, "Failed").void
  }

  private def setStatus(id: String, status: String): Task[Option[Daemon]] =
    get(id).flatMap {
      case Some(d) => val updated = d.copy(status = status); save(updated).as(Some(updated))
      case None    => Task.now(None)
    }

  private def startRecord(d: Daemon): ETLRecord = {
    val extras = if (d.job.parameters.trim.isEmpty) Document() else Document(d.job.parameters)
    Document(ETLDaemonHelper.ID_FIELD -> BsonString(d._id), ETLDaemonHelper.EXTRAS_FIELD -> extras.toBsonDocument,
      ETLDaemonHelper.TICK_FIELD -> BsonBoolean(true))
  }

  private def fromDoc(doc: Document): Option[Daemon] =
    decode[Daemon](doc.toJson()) match {
      case Right(d) => Some(d)
      case Left(err) =>
        log.warn(s"Can't read daemon ${doc.get[BsonString]("_id").map(_.getValue).getOrElse("")}: $err")
        None
    }
}

object DaemonManager {
  final case class DaemonState(daemon: Daemon, records: Long, lastError: Option[String])

  val StopTimeout: FiniteDuration = 30.seconds

  /** The start record comes this long after the chain is subscribed: its readers (MQTT, Kafka) first subscribe to their sources. */
  val StartDelay: FiniteDuration = 1.second
}
