/*
 * Builds, for one user, a JSON table that maps each step id to the chain locations that use it.
 * apply reads the chain-set documents that the user's access filter allows. expand turns each
 * enabled set into one Info per chain, and the fold through Uses.+= adds that chain's location
 * under every enabled step it lists. Documents or chains that lack a required field are skipped
 * rather than failing the build.
 */
package ambience
package etl

import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

import module.UserDB.User
import codex.URFilter

/** Build a usage table mapping each step to the chains that use it, for a given user */
object BuildUses extends com.alvator.arch.LoggingHelper2:
  import ambience.bson.BsonETL.*
  import org.bson.{Document as _, *}
  import scala.jdk.CollectionConverters.*

  /** ********** local types **********/

  case class RawInfo(cs: ChainSet, enabled: Boolean, chains: List[Chain])
  case class Info(cs: ChainSet, ch: Chain):
    lazy val location: Location = Location(cs.chainSetId, cs.chainSet, ch.name)

  case class ChainSet(chainSetId: String, chainSet: String)
  case class Chain(name: String, steps: List[String])
  case class Location(chainSetId: String, chainSet: String, chain: String)
  case class Uses(map: Map[String, List[Location]]):
    /**
     * Locations are prepended, so each list comes out newest-first. A step listed twice in one
     * chain, as in steps [x, y, x], gets that chain's location twice under x.
     */
    def +=(info: Info): Uses =
      Uses(
        info.ch.steps.foldLeft(map)((acc, step) =>
          val list = acc.getOrElse(step, Nil)
          acc + (step -> (info.location :: list)) ) )

  /** ********** main entry **********/

  def apply(user: User): Task[Json] =
    log.infoElapsedTime("build-uses"):
      val all: Observable[Info] =
        for
          filter <- Observable.fromTask(URFilter.getAccessFilter(user))
          cltn <- Observable.fromTask(ETLCollections.chainsetsCltnT)
          doc <- cltn.findO(filter)
          info <- expand(doc)
        yield info

      // The fold completes only after every document has been streamed, so the whole table is held
      // in memory before it is turned into JSON.
      all
        .foldLeftL(Uses(Map.empty))(_ += _)
        .map(_.asJson)

  /** ********* local functions **********/

  def expand(doc: Document): Observable[Info] =
    // Yields None, and so no Info, if any of _id, name, enabled or chains is absent or not of the
    // expected BSON type.
    val raw =
      for
        id <- doc.get[BsonString]( "_id").map(_.getValue)
        name <- doc.get[BsonString]("name").map(_.getValue)
        enabled <- doc.get[BsonBoolean]("enabled").map(_.getValue)
        chains <- doc.get[BsonDocument]("chains").map(bd => toChainInfo(Document(bd)))
      yield
        RawInfo(ChainSet(id, name), enabled, chains)

    Observable.fromIterable(raw.toList.filter(_.enabled).flatMap(expandInfo))

  def expandInfo(rawInfo: RawInfo): List[Info] =
    rawInfo.chains.map(Info(rawInfo.cs, _))

  def toChainInfo(v: Document): List[Chain] =
    // The keys of the chains subdocument are ignored. Only values that are themselves documents
    // become chains, and those lacking name or steps are dropped.
    v.toList.map(_._2).flatMap(toDocument).flatMap(expandChain)

  def expandChain(doc: Document): Option[Chain] =
    for
      name <- doc.get[BsonString]("name").map(_.getValue)
      steps <- doc.get[BsonArray]("steps").map(_.getValues.asScala.toList.flatMap(toDocument))
    yield
      Chain(name, steps.flatMap(getStep))

  def getStep(doc: Document): Option[String] =
    for
      st <- getString(doc, "stepType.id").map(_.getValue)
      // An absent disabled field counts as enabled. A step without stepType.id is dropped by the
      // line above.
      disabled <- Some(doc.get[BsonBoolean]("disabled").exists(_.getValue))
      ret <- if disabled then None else Some(st)
    yield
      ret

  def toDocument(bv: BsonValue): Option[Document] =
    bv match
      case bd: BsonDocument => Some(Document(bd))
      case _ => None
