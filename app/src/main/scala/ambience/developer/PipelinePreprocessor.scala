/*
 * Turns raw steps into preprocessed steps. Each step list starts with no parameters, has its
 * parameter steps extracted, and then goes through PipelineSubstitution with the given lookup.
 */
package ambience
package developer

import io.circe.Json
import org.mongodb.scala.bson.{BsonDocument, BsonValue}

import scala.util.{Failure, Success, Try}
import com.alvator.arch.{Elixir, LoggingHelper2}

object PipelinePreprocessor extends LoggingHelper2 {
  type LookupFn = PartialFunction[String, Json]

  trait Lookup {
    def lookup: LookupFn
  }

  val EmptyLookup: LookupFn = DateLookup()

  /**
   * Lazy, so Elixir.get is tried only on first use. Any exception falls back to EmptyLookup.
   */
  lazy val ConfiguredLookup: LookupFn =
    Try(Elixir.get[Lookup].lookup) match {
      case Success(useThis) =>
        log.info("Lookup is configured")
        useThis
      case Failure(ex) =>
        log.info(s"No Lookup is configured - using EmptyLookup ($ex)")
        EmptyLookup
    }

  def json(steps: List[Json], lookup: LookupFn): List[Json] =
    PipelineSubstitution(ParameterExtraction(Pipeline(steps, Map.empty)), lookup).steps

  def bson(steps: List[BsonValue], lookup: LookupFn): List[BsonDocument] =
    // collect keeps only BsonDocument results and drops other values.
    PipelineSubstitution(ParameterExtraction(BsonPipeline(steps, Map.empty)), lookup).steps collect {case doc: BsonDocument => doc}
}
