package ambience.module

import scala.concurrent.duration._

import com.alvator.arch.{Crypt, LoggingHelper2}
import com.typesafe.config.{Config, ConfigFactory}
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.MongoClient
import org.mongodb.scala.bson.{BsonBoolean, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Loads the configuration: reference.conf/application.conf from the classpath, overlaid, when
 * `ambience.config-loader.mongodb.enabled`, by the enabled sections kept in the MongoDB `Config`
 * collection (latest version of each section; sections applied in name order, a later one
 * winning).
 */
object ConfigLoader extends LoggingHelper2 {
  val Collection = "Config"

  def config(): Config = {
    ConfigFactory.invalidateCaches()
    val base = ConfigFactory.load()
    if (base.getBoolean("ambience.config-loader.mongodb.enabled")) overlay(base, loadSections(base))
    else base
  }

  def overlay(base: Config, sections: List[(String, String)]): Config =
    sections.foldLeft(base) { case (acc, (name, content)) =>
      log.info(s"Config section $name from MongoDB")
      ConfigFactory.parseString(content).withFallback(acc)
    }.resolve()

  /** The latest version of each enabled section, as (name, content), sorted by name. */
  def loadSections(base: Config): List[(String, String)] = {
    val client = MongoClient(Crypt.encPrefixDecrypt(base.getString("elixir.mongo.connectionString")))
    try {
      val cltn = client.getDatabase(base.getString("elixir.mongo.database")).getCollection[Document](Collection)
      val docs = Observable.fromReactivePublisher(cltn.find()).toListL.runSyncUnsafe(30.seconds)(Scheduler.global, implicitly)
      latestSections(docs)
    } finally client.close()
  }

  def latestSections(docs: Seq[Document]): List[(String, String)] = {
    def version(d: Document): Int = d.get[BsonInt32]("version").map(_.getValue).getOrElse(0)

    docs
      .flatMap(d => d.get[BsonString]("name").map(n => n.getValue -> d))
      .groupBy(_._1)
      .toList
      .sortBy(_._1)
      .flatMap { case (name, pairs) =>
        val latest = pairs.map(_._2).maxBy(version)
        val enabled = latest.get[BsonBoolean]("enabled").forall(_.getValue)
        latest.get[BsonString]("content").filter(_ => enabled).map(c => name -> c.getValue)
      }
  }
}
