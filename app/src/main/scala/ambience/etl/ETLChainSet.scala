/*
 * Models a named, owned set of ETL chains keyed by chain name, and converts it to and from circe
 * JSON. Decoding always runs migrate first, which deep-merges the input over default JSON for the
 * set and for each chain. Stored documents missing a field therefore still decode, taking the
 * default value.
 */
package ambience
package etl

import com.alvator.json.JsonLens

import io.circe._, io.circe.parser._, io.circe.syntax._
import io.circe.generic.auto._
import scala.util.{Failure, Success, Try}

final case class ETLChainSet(
  _id         : String              = "",
  name        : String              = "",
  description : String              = "",
  owner       : String              = "",
  access      : Access              = Access.empty,
  enabled     : Boolean             = true,
  chains      : Map[String, ETLChain] = Map.empty,
  imports     : List[String]        = Nil,

  workgroups  : List[String]
) {
  def - (chain: ETLChain) = copy(chains = chains - chain.name)
  /**
   * A chain whose name is already present replaces the earlier one.
   */
  def :+ (chain: ETLChain) = copy(chains = chains + (chain.name -> chain))

  def withChains(chains: Seq[ETLChain]): ETLChainSet =
    // If two chains share a name, the later one in the sequence wins.
    copy(chains = chains.map(chain => (chain.name -> chain)).toMap)
}

object ETLChainSet {
  val DefaultStepJSON = ETLStep().asJson
  /**
   * workgroups has no default, so it is given Nil here to build the default JSON.
   */
  val DefaultJSON = ETLChainSet(workgroups = Nil).asJson
  val DefaultChainJSON = ETLChain().asJson
  val DefaultTestInput = ETLTestInput().asJson

  def fromJsonString(jsonString: String): Try[ETLChainSet] = parse(jsonString) match {
    case Right(json) => fromJson(json)
    case Left(err)   => Failure(err)
  }

  def fromJson(json: Json): Try[ETLChainSet] = {
    val json1 = migrate(json)
    json1.as[ETLChainSet] match {
      case Right(cs) => Success(cs)
      case Left(err) => Failure(err)
    }
  }

  def asJson(cs: ETLChainSet): Json = cs.asJson

  final case class LastModified(lastModified: Long, lastModifiedBy: String)

  def getLastModified(json: Json) = for {
    lm   <- JsonLens.LastModified.getOption(json)
    // A missing or non-string lastModifiedBy becomes an empty string, so only a missing
    // lastModified yields None.
    lmBy <- Some(json.hcursor.downField("lastModifiedBy").as[String].toOption.getOrElse(""))
  } yield LastModified(lm, lmBy)

  def getChains(json: Json): Option[JsonObject] = {
    json.hcursor.downField("chains").focus.flatMap(_.asObject)
  }

  def setChains(update: JsonObject)(base: Json): Json = {
    base.deepMerge(Json.obj("chains" -> Json.fromJsonObject(update)))
  }

  // Fills in missing fields from the defaults, for the set and for each chain
  def migrate(json: Json): Json = {
    // Defaults go first so that any value present in the input overrides them.
    val base = ETLChainSet.DefaultJSON.deepMerge(json)
    val chains = getChains(base).map(_.toMap).getOrElse(Map.empty)
    // For example, a chain given as {"name":"x"} becomes the default chain JSON with its name set
    // to "x".
    val updatedChains = chains.view.mapValues(migrateChain _).toMap
    setChains(JsonObject.fromIterable(updatedChains))(base)
  }

  def migrateChain(json: Json): Json = {
    ETLChainSet.DefaultChainJSON.deepMerge(json)
  }
}
