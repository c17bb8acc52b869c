/*
 * Runs an external program, picked by key from the configured command list, once for each incoming
 * record and adds its output lines, error lines and exit code to that record. buildPanel and
 * savePanel move the step's Info settings between step JSON and an edit form. build fills in
 * default settings, resolves the command key and returns a flow that calls run. For each record,
 * run checks the working directory, then runCommand splits and substitutes the arguments and
 * starts the process on a configured pool. A fresh MyProcessLogger gathers each run's output and
 * owns a single-thread scheduler that is shut down when the run ends.
 */
package ambience.etl.external

import java.io._

import scala.jdk.CollectionConverters._
import scala.collection.mutable.ListBuffer
import scala.sys.process.{Process, ProcessLogger}

import ambience.etl.Builder._
import ambience.etl.serverui.PanelBuilder
import cats.implicits._
import com.alvator.arch.util.ConfigUtil
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.typesafe.config.Config
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonInt32, BsonString}

import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import ambience.etl.serverui.PanelItem._
import ambience.etl._

object RunCommand extends PanelBuilder with LoggingHelper2 {
  final case class CommandList(commands: Map[String, String])
  private val cfg = Elixir.get[Config].getConfig("ambience.etl.external.run-command.commands")
  private val programList = ConfigUtil.getStringMap(cfg)
  private val concurrent = Elixir.get[Config].getInt("ambience.etl.external.run-command.concurrent")
  /**
   * A value of zero or less uses the global scheduler; 4, for example, gives a fixed pool of four
   * threads for running processes.
   */
  private val scheduler = if (concurrent > 0) Scheduler.fixedPool("run-command", concurrent) else Scheduler.global
  /**
   * Counts processes in flight and is used only in the log line; each increment is matched by one
   * decrement on success or on failure.
   */
  private val concurrentCount = new java.util.concurrent.atomic.AtomicInteger(0)

  case class Info(command: String = "",
                  arguments: String = "",
                  workingDirectory: String = "",
                  outputField: String = "output",
                  errorField: String = "errors",
                  exitCodeField: String = "exitCode"
                 )

  val InfoJson = Info().asJson
  val stepType = ETLStepType("external.RunCommand")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json

    // Step JSON that cannot be decoded falls back to defaults, so the form still opens.
    val info = json.as[Info].toOption.getOrElse(Info())

    // Only configured keys are offered, sorted, so the form never shows the real command strings.
    val choices = programList.keys.toList.sorted.map { k => SelectChoice(k, Json.fromString(k)) }

    val command = select("command", "Command",
      Json.fromString(info.command),
      choices
    )
    val arguments = text("arguments", "Arguments", info.arguments)
    val workingDirectory = text("workingDirectory", "Working Directory", info.workingDirectory)
    val outputField = text("outputField", "Output Field", info.outputField)
    val errorField = text("errorField", "Error Field", info.errorField)
    val exitCodeField = text("exitCodeField", "Exit Code Field", info.exitCodeField)

    Task(Panel(List(
      command,
      arguments,
      workingDirectory,
      outputField,
      errorField,
      exitCodeField
    )))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Fields in the step JSON override the defaults, so a step with no outputField still writes to
    // "output".
    val json = InfoJson deepMerge step.json

    json.as[Info] match {
      case Right(info) =>
        programList.get(info.command) match {
          // The flow is run with its first argument list applied, waiting for the upstream
          // Observable.
          case Some(command) => Right(run(cxt, info, command)(_))
          case None => Left(BuildError(s"Invalid command ${info.command}", Some(step)))
        }
      case Left(err) => Left(error(step, err))
    }
  }

  def run(cxt: Builder.Context, info: Info, command: String)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.flatMap { doc =>
      getWorkingDirectory(cxt, info).flatMap { workingDirectory =>
        RunCommand.runCommand(cxt, info, command, workingDirectory, doc).map { result => result
        }
      }
    }
  }

  def getWorkingDirectory(cxt: Builder.Context, info: Info): Observable[Option[File]] = {
    // An empty value means no directory is passed to Process, so the child inherits the current
    // one.
    if (info.workingDirectory.isEmpty) Observable(None)
    else {
      val test = new File(info.workingDirectory)
      if (test.exists && test.isDirectory) Observable(Some(test))
      else {
        val msg = s"Can't access working directory ${test.getAbsolutePath}"
        Observable.fromTask(cxt.logT(LogMessage.Info(msg))).flatMap { _ =>
          Observable.raiseError(new RuntimeException(msg))
        }
      }
    }
  }

  def runCommand(cxt: Builder.Context, info: Info, command: String, workingDirectory: Option[File], doc: ETLRecord): Observable[ETLRecord] = {
    try {
      // fullCommand is only logged. commandArgs substitutes after splitting, so a record value
      // containing spaces stays a single argument, and the command itself gets no substitution.
      val fullCommand = s"$command ${substitute(info.arguments.trim, doc)}"
      val commandArgs = tokenize(command) ++ tokenize(info.arguments.trim).map(arg => substitute(arg, doc))

      val wdPath = workingDirectory map { f => f.getAbsolutePath } getOrElse "current directory"

      val out: Task[ETLRecord] = for {
        currentCount <- Task(concurrentCount.incrementAndGet())
        _ <- Task(log.info(s"Running external command (concurrentCount=$currentCount): $fullCommand in $wdPath"))
        _ <- cxt.logT(LogMessage.Debug(s"Working directory: $wdPath"))
        _ <- cxt.logT(LogMessage.Debug(fullCommand))
        myLogger <- Task(new MyProcessLogger(cxt, info))
        // The process starts here
        exitCode <- Task(Process(commandArgs, workingDirectory).!(myLogger)).doOnFinish {
          // Some means the task failed or was cancelled; the decrement and scheduler shutdown that
          // would follow success never run then, so they are done here.
          case Some(_) => Task { concurrentCount.decrementAndGet(); myLogger.syncScheduler.shutdown() }
          case None => Task.unit
        }
        _ <- Task(concurrentCount.decrementAndGet())
        _ <- cxt.logT(LogMessage.Debug(s"Exit code: $exitCode"))
      } yield {
        myLogger.augmentAndClose(doc, exitCode)
      }

      // The try only covers building the task, such as splitting and substitution; process
      // failures surface later through the returned Observable.
      Observable.fromTask(out.executeOn(scheduler))

    } catch {
      case e: Exception =>
        Observable.fromTask(cxt.logT(LogMessage.Error(s"Exception: $e"))).flatMap { _ =>
          Observable.raiseError(e)
        }
    }
  }

  def substitute(params: String, doc: ETLRecord): String = Util.substituteDocumentValues(params, doc)

  /**
   * A token is a run of quoted segments or non-space characters, so -o "a b"c splits into -o and
   * "a b"c.
   */
  private val tokenPattern = """(?:"[^"]*"|'[^']*'|[^\s"'])+""".r
  private val quotedPattern = """"([^"]*)"|'([^']*)'""".r

  /**
   * Quotes are then removed from each token, turning "a b"c into a bc; quoteReplacement keeps any
   * $ or \ inside quotes literal, and "" yields an empty argument.
   */
  private def tokenize(s: String): List[String] =
    tokenPattern.findAllIn(s).toList.map { token =>
      quotedPattern.replaceAllIn(token, m =>
        scala.util.matching.Regex.quoteReplacement(Option(m.group(1)).getOrElse(m.group(2))))
    }

  class MyProcessLogger(cxt: Builder.Context, info: Info) extends ProcessLogger {
    import cxt._
    /**
     * One thread keeps this run's log messages in order.
     */
    val syncScheduler = Scheduler.singleThread("run-command", daemonic = true)
    val keepOut = info.outputField.nonEmpty
    val keepErr = info.errorField.nonEmpty
    val outBuffer = ListBuffer[BsonString]()
    val errBuffer = ListBuffer[BsonString]()

    override def out(s: => String): Unit = {
      logT(LogMessage.Debug(s">$s")).runToFuture(syncScheduler)

      // Lines are kept only when a field name is set; an empty name drops them.
      if (keepOut) outBuffer += BsonString(s)
    }

    override def err(s: => String): Unit = {
      logT(LogMessage.Debug(s"!$s")).runToFuture(syncScheduler)

      if (keepErr) errBuffer += BsonString(s)
    }

    override def buffer[T](f: => T): T = f

    /**
     * Call once, after the process has ended; the scheduler cannot be used afterwards.
     */
    def augmentAndClose(doc: ETLRecord, exitCode: Int): ETLRecord = {
      val ret = augment(doc, exitCode)
      syncScheduler.shutdown()
      ret
    }

    def augment(doc: ETLRecord, exitCode: Int): ETLRecord = {
      // Each output line becomes one array element. A field with an empty name is not written;
      // exit code 2 gives exitCode: 2 with the default names.
      val x = if(keepOut) doc.updated(info.outputField -> new BsonArray(outBuffer.toList.asJava)) else doc
      val y = if(keepErr) x.updated(info.errorField -> new BsonArray(errBuffer.toList.asJava)) else x
      if (info.exitCodeField.nonEmpty) y.updated(info.exitCodeField -> BsonInt32(exitCode)) else y
    }

  }

}
