package ambience

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import ambience.agenda.AmbienceAgenda
import ambience.api.Notifications
import ambience.framework.EventBus
import ambience.gravity.{AntiVirusChecker, ContentSecurityPolicy, WebAccessLog}
import ambience.housekeeping.{CollectionCleaner, TempCleaner}
import ambience.module._
import ambience.notify.{MultiNotifier, NotificationsLoader}
import com.alvator.api.AuditAPI.AuditAppender
import com.alvator.api.WebAPI.WebAccessAppender
import com.alvator.arch.{Clock, CustomSysConfig, DefaultLogging, Elixir, LoggingHelper2, MinuteMinder, SystemClock, SystemConfig}
import com.alvator.arch.info.{JVMMinuteMinder, RunInfo, RunMode}
import com.alvator.arch.ioc.Container
import com.alvator.codex.CodexDB
import com.alvator.codex.mongodb.MongoDBCodexDB
import com.alvator.gravity.Gravity.{Handler, Segment}
import com.alvator.gravity.GravitySystem
import com.alvator.gravity.netty4.NettyServer
import com.alvator.mail.{ElxMail, MailSender}
import com.alvator.mongodb._
import com.alvator.webserver.{DirectoryWebTree, WebReply, WebTree}
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The server: loads the configuration, connects MongoDB, registers the shared services, starts the
 * background work, mounts every module at `/<id>/` and serves them over HTTP(S).
 */
object Main extends LoggingHelper2 {

  /** The modules of the build, each mounted at `/<id>/`: `ambience.module-classes` in reference.conf. */
  def modules(config: Config): List[Class[_ <: Module]] =
    config.getStringList("ambience.module-classes").asScala.toList.map(Class.forName(_).asSubclass(classOf[Module]))

  def main(args: Array[String]): Unit = {
    val handler = start()
    sys.addShutdownHook(Elixir.shutdown())
    // blocks until the server stops
    NettyServer.run(handler)
  }

  /** Everything before serving; gives the handler of all requests; `extra` modules are mounted beside the configured ones. */
  def start(extra: List[Class[_ <: Module]] = Nil): Handler = {
    DefaultLogging.init()
    val config = ConfigLoader.config()
    registerServices(config)
    startDaemons()
    // the sign-in module first: it registers the platform's UserDB, which other modules read while they are built
    val built = (signInModule(config) +: (modules(config) ++ extra).distinct).map(build)
    log.info(s"Mounted modules: ${built.map(_.id).mkString(", ")}")
    // each module's mod-<id> and the privileges it advertises, added where missing, before Ready (the messages patch looks them up then)
    val privileges = built.flatMap(m => (if (m.isInstanceOf[NoModPrivilege]) Nil else List(PrivilegeSupplier.Privilege(RouteHelper.modPrivilege(m.id), m.name))) ++
      (m match { case ps: PrivilegeSupplier => ps.requiredPrivileges; case _ => Nil }))
    Task.traverse(privileges)(p => Elixir.get[UserDB].addPrivilege(p.name, p.description)).runSyncUnsafe(30.seconds)(Scheduler.global, implicitly)
    // builds JobsAPI, whose JobManager readies the jobs collection and ends the previous run's jobs
    Elixir.getOpt[ambience.api.Jobs]
    // the daemon chains set to start with the program; after the modules, whose building registers the step categories
    Elixir.get[ambience.etl.daemon.DaemonManager].autoplay().runAsyncAndForget(Scheduler.global)
    Elixir.get[EventBus].addEvent(KernelConstants.Ready, Document())
    WebAccessLog(Elixir.get[WebAccessAppender], Elixir.get[CustomOAuth2Client].CookieName)(new AntiVirusChecker(ContentSecurityPolicy(route(built))))
  }

  def registerServices(config: Config): Unit = {
    val productId = config.getString("ambience.product-id")
    Elixir.registerInstance[Config](config)
    Elixir.registerInstance[SystemConfig](CustomSysConfig(config))
    Elixir.registerInstance[Clock](SystemClock)
    // MongoDB connects here
    Elixir.register[MongoDB, DefaultMongoDB]
    Elixir.register[CodexDB, MongoDBCodexDB]
    Elixir.register[ProjectConfig]
    Elixir.registerInstance[RunMode](RunMode(productId))
    Elixir.register[RunInfo, MongoDBRunInfo]
    Elixir.register[AuditAppender, MongoDBAuditAppender]
    Elixir.register[WebAccessAppender, MongoDBAccessAppender]
    Elixir.registerInstance[WebTree](new DirectoryWebTree(Elixir.get[ProjectConfig].WebRootDir))
    Elixir.register[WebReply]
    Elixir.registerInstance[GetFromDirectory](new GetFromDirectoryImpl(Elixir.get[ProjectConfig].WebRootDir))
    Elixir.register[CustomOAuth2Client]
    Elixir.registerInstance[ModuleControl](new ModuleControl(productId))
    Elixir.registerInstance[LicenceConfig](new LicenceConfig(config.getConfig("ambience.licence")))
    Elixir.register[MailSender, ElxMail]
    Elixir.register[AmbienceAgenda]
    Elixir.register[EventBus]
    Elixir.registerInstance[Notifications](new MultiNotifier(NotificationsLoader.Protocols.values.toList))
    Elixir.registerInstance[ambience.api.BinaryStore](new ambience.framework.BinaryStoreAPI(config))
    Elixir.register[ambience.api.WebStore, ambience.framework.WebStoreAPI]
    // the report engine's services
    Elixir.registerInstance[com.alvator.property.IMasterPropertyList](
      new com.alvator.report2.raw.property.MasterPropertyList(new com.alvator.report2.raw.property.HeadlessPropertyTypeList))
    Elixir.register[com.alvator.data2.function.IFunctionFactory, com.alvator.data2.function.LocalFunctionFactory]
    Elixir.register[com.alvator.data2.DataSourceManager, com.alvator.data2.RepositoryDataSourceManager]
    Elixir.register[com.alvator.report2.IRenderFactory, com.alvator.report2.RenderFactory]
    Elixir.register[com.alvator.report2.IRmlCallbackFactory, com.alvator.report2.RmlCallbackFactory]
    Elixir.register[ambience.api.JDBCConnectionPools, ambience.etl.jdbc.JDBCConnectionPoolsAPI]
    Elixir.register[ambience.api.MongoDBConnectionPools, ambience.etl.mongodb.MongoDBConnectionPoolsAPI]
    Elixir.register[ambience.queue.SystemQueueManager]
    Elixir.register[ambience.etl.daemon.DaemonManager]
    Elixir.register[com.alvator.repository.RMLRepository, ambience.rmlengine.UserRMLRepository]
    Elixir.register[ambience.api.Repository, ambience.repository.RepositoryAPI]
    Elixir.register[ambience.api.RMLEngine, ambience.rmlengine.AmbienceRMLEngine]
    Elixir.register[ambience.api.DocXEngine, ambience.docxengine.AmbienceDocXEngine]
    Elixir.register[ambience.api.Secrets, ambience.secrets.CodexSecrets]
    Elixir.register[ambience.api.ReportPortal, ambience.reportportal.CodexReportPortal]
    Elixir.register[com.alvator.v2.jobengine.job.IScheduler, ambience.etl.chore.ChoreScheduler]
  }

  /** The background work nothing else starts. */
  def startDaemons(): Unit = {
    val mongoDB = Elixir.get[MongoDB]
    val clock   = Elixir.get[Clock]
    val runInfo = Elixir.get[RunInfo]
    MaintenanceMode.load().runSyncUnsafe(30.seconds)(Scheduler.global, implicitly)
    new MongoDBEventAppender(mongoDB, runInfo)
    val minuteMinder = new MongoDBMinuteMinder(mongoDB, runInfo)
    Elixir.registerInstance[MinuteMinder](minuteMinder)
    val jvmMinuteMinder = new JVMMinuteMinder(minuteMinder)
    Observable.intervalAtFixedRate(1.minute, 1.minute).foreach(_ => jvmMinuteMinder.tick())(Scheduler.global)
    Elixir.get[EventBus].start()
    val agenda = Elixir.get[AmbienceAgenda]
    new TempCleaner(mongoDB, clock, agenda)
    new CollectionCleaner(mongoDB, clock, agenda)
    agenda.start()
    Elixir.get[com.alvator.v2.jobengine.job.IScheduler].start()
  }

  /** The sign-in server, mounted at /sso/: the class `ambience.simple-sso.module` names. */
  def signInModule(config: Config): Class[_ <: Module] =
    Class.forName(config.getString("ambience.simple-sso.module")).asSubclass(classOf[Module])

  /**
   * Builds a module by its one public constructor, each in its own container: a module that
   * registers itself (`Elixir.registerInstance(this)`) must not be registered in Elixir's first.
   */
  def build[M <: Module](cls: Class[M]): M = {
    val container = new Container(Some(Elixir.container))
    container.register[M](cls, cls)
    container.get(cls)
  }

  /** Each module at `/<id>/`, with the extra top-level routes some supply, and the web store's files at `/web-store/`. */
  def route(modules: List[Module]): Handler = {
    val extraRoutes = modules.collect { case ers: ExtraRouteSupplier => ers.extraRoutes }.flatten
    GravitySystem.fromMap(
      (modules.map(m => Segment(m.id) -> m.route) ++ extraRoutes.map(r => r.segment -> r.handler)).toMap +
        (Segment("web-store") -> Elixir.get[ambience.framework.WebStoreAPI].route))
  }
}
