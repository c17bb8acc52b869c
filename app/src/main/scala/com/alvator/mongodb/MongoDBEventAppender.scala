/**
 * Appender of logging events to MongoDB.
 */
package com.alvator.mongodb

import ch.qos.logback.classic.spi._
import ch.qos.logback.classic.{Level, LoggerContext}
import ch.qos.logback.core.UnsynchronizedAppenderBase
import com.alvator.arch.info.{JavaPID, RunInfo}
import com.alvator.arch.logging.SLF4J
import com.alvator.mongodb.MongoDBEventAppender.BrowserError
import monix.execution.Scheduler
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Indexes
import org.slf4j.LoggerFactory

/**
 * Turns Logback events and browser-reported errors into BSON documents and inserts them into the
 * LogEvents collection without waiting for the result. Building an instance starts index creation
 * and, when the config enables it, attaches the appender to the root logger.
 */
class MongoDBEventAppender(mongoDB: MongoDB, runInfo: RunInfo) extends UnsynchronizedAppenderBase[ILoggingEvent] {
	import MongoDBEventAppender._

	implicit val exeCxt: scala.concurrent.ExecutionContext = mongoDB.sysConfig.exeCxt

	/**
	 * Lazy, so the collection is looked up on first use, which is the index creation that runs
	 * during construction.
	 */
	private lazy val eventsCollection = new RichMongoCollection(mongoDB.logs.getCollection(MongoDBEventAppender.Collection))

	private val pid = new BsonString(JavaPID.value)
	private val pidMachine = BsonUtils.pidMachine(pid)
	private val runValue = new BsonInt32(runInfo.runId)

	/**
	 * Read once at construction, so a later config change has no effect on filtering.
	 */
	private val filterLevel = getLevel(mongoDB.sysConfig.config.getString("elixir.logging.mongo-appender.level"))

	// Index creation runs in the background and the constructor does not wait for it, so early
	// inserts may happen before the indexes exist.
	initIndexes()
	init()

	/**
	 * The for-comprehension runs the index creations one after another; the first failure skips
	 * the rest and is printed rather than thrown.
	 */
	def initIndexes(): Unit = {
		(
			for {
				_ <- eventsCollection.createIndexT(Indexes.ascending("when.timestamp"))
				_ <- eventsCollection.createIndexT(Indexes.ascending("when.date"))
				_ <- eventsCollection.createIndexT(Indexes.ascending("level"))
				_ <- eventsCollection.createIndexT(Indexes.ascending("levelId"))
				_ <- eventsCollection.createIndexT(Indexes.ascending("run"))
				_ <- eventsCollection.createIndexT(Indexes.ascending("logger"))
				_ <- eventsCollection.createIndexT(Indexes.ascending("loggerName"))
			} yield ()
		).onErrorHandle(ex => println("Error configuring log event indexes: " + ex)).runAsyncAndForget(Scheduler.global)
	}

	/**
	 * When enabled, start() runs before the logback casts, so a non-logback SLF4J binding leaves
	 * the appender started but never attached; that RuntimeException is caught and printed.
	 */
	def init(): Unit = {
		val config = mongoDB.sysConfig.config
		val enabled = config.getBoolean("elixir.logging.mongo-appender.enabled")

		if (enabled) {
			try {
				start()

				val logger = LoggerFactory.getLogger("ROOT") match {
					case l : ch.qos.logback.classic.Logger => l
					case other => throw new RuntimeException(s"Logger cannot be initialised with $other")
				}
				val cxt = LoggerFactory.getILoggerFactory() match {
					case l: LoggerContext => l
					case other => throw new RuntimeException(s"LoggerContext cannot be initialised with $other")
				}
				this.setContext(cxt)
				logger.addAppender(this)
				logger.setAdditive(true)

				// Emitted through the root logger, so it reaches this appender if it passes the
				// level filter.
				logger.info(mongoDB.sysConfig.info)
			}
			catch {
				case ex: Exception =>
					println("Error running MongoDBEventAppender: " + ex)
			}
		}
	}

	/**
	 * Matching ignores case: "debug" gives DEBUG, while any other name such as "trace" falls back
	 * to WARN.
	 */
	def getLevel(s: String) : Level = {
		val normalised = s.toUpperCase

		if (normalised == "INFO") Level.INFO
		else if (normalised == "WARN") Level.WARN
		else if (normalised == "DEBUG") Level.DEBUG
		else if (normalised == "ERROR") Level.ERROR
		else Level.WARN
	}

	override def append(eventObject: ILoggingEvent): Unit = {
		// With filterLevel WARN, an INFO event (20000 < 30000) is dropped and an ERROR event
		// (40000) is stored.
		if (eventObject.getLevel.isGreaterOrEqual(filterLevel))
			append(toMongoDocument(eventObject))
	}

	/**
	 * Browser errors skip the level filter and are always stored at ERROR level.
	 */
	def append(eventObject: BrowserError): Unit = {
		append(toMongoDocument(eventObject))
	}

	def append(doc: Document): Unit = {
		// Insert failures are discarded, so a lost event leaves no trace and never reaches the
		// caller.
		eventsCollection.insertOneT(doc).void.onErrorHandle(ex => ()).runAsyncAndForget(Scheduler.global)
	}

	/**
	 * Stamped with the current time because a BrowserError has no timestamp of its own; userAgent
	 * and user are left out when None.
	 */
	protected def toMongoDocument(event: BrowserError): Document = {
		val doc = new BsonDocument

		DBUtils.appendTimestamp(doc, System.currentTimeMillis)
		doc.append("run", runValue)
		doc.append("pid", pid)
		pidMachine.foreach(doc.append("pidMachine", _))
		doc.append("level", new BsonString(Level.ERROR.levelStr))
		doc.append("levelId", new BsonInt32(Level.ERROR_INT))
		doc.append("sourceName", new BsonString(event.url))
		doc.append("sourceLine", new BsonInt32(event.lineNumber))
		doc.append("logger", BrowserLogger)
		doc.append("loggerName", new BsonString(event.module))
		doc.append("message", new BsonString(event.message))
		event.userAgent.foreach(ua => doc.append("userAgent", new BsonString(ua)))
		event.user.foreach(s => doc.append("user", new BsonString(s)))

		Document(doc)
	}

	protected def toMongoDocument(event: ILoggingEvent): Document = {
		val doc = new BsonDocument

		DBUtils.appendTimestamp(doc, event.getTimeStamp)
		doc.append("run", runValue)
		doc.append("pid", pid)
		pidMachine.foreach(doc.append("pidMachine", _))
		doc.append("level", new BsonString(event.getLevel.levelStr))
		doc.append("levelId", new BsonInt32(event.getLevel.levelInt))
		doc.append("thread", new BsonString(event.getThreadName))

		// Known MDC keys become typed top-level fields; sourceLine must parse as Int and
		// elapsedTime as Long, or toInt/toLong throws.
		val mdc = event.getMDCPropertyMap
		Option(mdc.get(SLF4J.SourceName)).foreach(s => doc.append("sourceName", new BsonString(s)))
		Option(mdc.get(SLF4J.SourceLine)).foreach(s => doc.append("sourceLine", new BsonInt32(s.toInt)))
		Option(mdc.get(SLF4J.ElapsedTime)).foreach(s => doc.append("elapsedTime", new BsonInt64(s.toLong)))
		Option(mdc.get(SLF4J.User)).foreach(s => doc.append("user", new BsonString(s)))

		import scala.jdk.CollectionConverters._

		// MDC entries other than the SLF4J.All keys are kept as a nested string document, omitted
		// when none remain.
		val remainder = (mdc.asScala.toMap -- SLF4J.All).toMap
		if (remainder.nonEmpty)
			doc.append("mdc", toBsonDoc(remainder))

		doc.append("logger", new BsonString(event.getLoggerName))
		// For "com.a.Foo" this stores package "com.a" and name "Foo".
		doc.append("loggerPackage", new BsonString(loggerPackage(event.getLoggerName)))
		doc.append("loggerName", new BsonString(loggerName(event.getLoggerName)))
		doc.append("message", new BsonString(event.getFormattedMessage))

		// Each argument is stored with String.valueOf, so a null argument becomes "null".
		if (event.getArgumentArray != null && event.getArgumentArray.length > 0)
			doc.append("arguments", toBsonArray(event.getArgumentArray))

		appendThrowableIfAvailable(doc, event)

		Document(doc)
	}

	private def loggerPackage(logger: String) : String = {
		val idx = logger.lastIndexOf(".")

		// A name with no dot, or whose only dot is at index 0, gets an empty package.
		if (idx > 0)
			logger.substring(0, idx)
		else
			""
	}

	/**
	 * With no dot, lastIndexOf gives -1, so the whole name is returned.
	 */
	private def loggerName(logger: String) : String = logger.substring(logger.lastIndexOf(".") + 1)

	private def toBsonDoc(map: Map[String,String]): BsonDocument = {
		val doc = new BsonDocument
		map foreach { case (k, v) => doc.append(k, new BsonString(v)) }
		doc
	}

	private def toBsonArray(arr: Array[AnyRef]): BsonArray = {
		val ret = new BsonArray
		arr.foreach(obj => ret.add(new BsonString(String.valueOf(obj))))
		ret
	}

	private def appendThrowableIfAvailable(doc: BsonDocument, event: ILoggingEvent): Unit = {
		Option(event.getThrowableProxy).foreach(proxy => doc.append("throwable", toMongoDocument(proxy)))
	}

	/**
	 * Recurses down the cause chain, nesting each cause inside its wrapper's document.
	 */
	private def toMongoDocument(throwable: IThrowableProxy): BsonDocument = {
		val throwableDoc = new BsonDocument
		throwableDoc.append("class",   new BsonString(throwable.getClassName))
		// exceptions without a message are stored without the "message" field
		Option(throwable.getMessage).foreach(m => throwableDoc.append("message", new BsonString(m)))
		throwableDoc.append("stackTrace", toSteArray(throwable))
		Option(throwable.getCause).map(cause => throwableDoc.append("cause", toMongoDocument(cause)))
		throwableDoc
	}

	private def toSteArray(throwableProxy: IThrowableProxy): BsonArray = {
		val elementProxies: Array[StackTraceElementProxy] = throwableProxy.getStackTraceElementProxyArray
		// Frames shared with the enclosing throwable are dropped: 10 frames with 4 common keeps
		// the first 6.
		val totalFrames = elementProxies.length - throwableProxy.getCommonFrames
		val array = new BsonArray
		elementProxies.take(totalFrames).foreach { ep =>
			array.add(new BsonString(ep.getStackTraceElement.toString))
		}
		array
	}
}

object MongoDBEventAppender {
	val Collection = "LogEvents"
	val BrowserLogger = new BsonString("Browser")
	val BrowserLoggerName = new BsonString("BrowserError")

	/**
	 * Error details sent by a browser client; userAgent and user are optional.
	 */
	final case class BrowserError(module: String, url: String, lineNumber: Int, message: String, userAgent: Option[String], user: Option[String])
}
