/*
 * Runs a named chain from a chain set through the chain runner on a single document, either to
 * collect validation issues or to fire an event. Both turn chain failures into a Left instead of a
 * failed Task.
 */
package ambience.recordeditor.editor

import ambience.api.ChainRunner
import ambience.api.ChainRunner.ChainNameSpec
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

object ETLUtil extends LoggingHelper2 {

  lazy val chainRunner: ChainRunner = Elixir.get[ChainRunner]

  def validate(user: User, chainSet: String, chain: String, doc: Document): Task[Either[String, Unit]] = {
    val chainSpec: ChainNameSpec = ChainRunner.ChainNameSpec(chainSet, chain)
    // Only the first emitted document is read, and only the string entries of its validationIssues
    // array are kept; an empty stream or a missing array means no issues.
    val errors: Task[List[String]] = chainRunner.runChain(user, chainSpec, Observable.now(doc)).firstOptionL.map {
      case Some(d) =>
        d.get[BsonArray]("validationIssues") map { errors =>
          errors.getValues.asScala.toList.collect { case s: BsonString => s.getValue }
        } getOrElse Nil
      case None =>
        Nil
    } onErrorRecover {case ex =>
      log.warn("Validation Exception: " + ex.toString)
      List("Validation Exception: " + ex.toString)
    }
    errors map { list =>
      if (list.isEmpty)
        Right(())
      else
        // Issues come back as a JSON array of strings indented by two spaces; a failed run arrives
        // here as a one-item list.
        Left(Json.fromValues(list.map(Json.fromString)).spaces2)
    }
  }

  def onEvent(user: User, chainSet: String, chain: String, doc: Document) : Task[Either[String,Unit]] = {
    val chainSpec = ChainRunner.ChainNameSpec(chainSet,chain)
    // Only completion matters, so emitted documents are dropped; any error is logged and replaced
    // by the fixed ETL Error message.
    chainRunner.runChain(user,chainSpec,Observable.now(doc)).completedL.map(Right(_)) onErrorRecover  {
      case ex => log.error("onEvent Exception: " + ex.toString)
        Left("ETL Error")
    }
  }

}
