/*
 * Prepares raw pipeline steps by extracting parameter steps into a map and then handing the
 * pipeline and a lookup function to PipelineSubstitution. The lookup comes from Elixir
 * configuration when one resolves, otherwise DateLookup.
 */
package ambience.datasets

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.Elixir
import scala.util.{Failure, Success, Try}

import cats.syntax.all._
import io.circe.Json
import org.mongodb.scala.bson.{BsonDocument, BsonValue}

object PipelinePreprocessor extends LoggingHelper2 {
  type LookupFn = PartialFunction[String, Json]

  trait Lookup {
    def lookup: LookupFn
  }

  val EmptyLookup: LookupFn = DateLookup()

  /**
   * Lazy, so resolution runs once on first use, and any failure falls back to EmptyLookup.
   */
  lazy val ConfiguredLookup: LookupFn = Try(Elixir.get[Lookup].lookup) match {
    case Success(useThis) => log.info("Lookup is configured"); useThis
    case Failure(ex)      => log.info(s"No Lookup is configured - using EmptyLookup ($ex)"); EmptyLookup
  }

  def json(steps: List[Json], lookup: LookupFn): List[Json] = 
    PipelineSubstitution(ParameterExtraction(Pipeline(steps, Map.empty)), lookup).steps

  def bson(steps: List[BsonValue], lookup: LookupFn): List[BsonDocument] = 
    PipelineSubstitution(ParameterExtraction(BsonPipeline(steps, Map.empty)), lookup).steps
      .collect { case doc: BsonDocument => doc }
}
