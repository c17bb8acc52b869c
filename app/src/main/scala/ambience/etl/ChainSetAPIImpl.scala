/*
 * Lists a user's chainsets as ChainSetInfo summaries, optionally narrowed to chains holding a
 * marker's step type and to chainsets sharing a requested workgroup. Each public method loads all
 * raw chainsets once and wraps that map in a CustomRawSupplier, so ImportResolver resolves imports
 * from memory. It then streams the values through the filters, resolution and toCSI. Marker
 * filtering runs on the raw chainset before its imports are resolved.
 */
package ambience.etl

import ambience.api.ChainSetAPI._
import ambience.api.ChainSetAPI
import ambience.etl.ImportResolver.RawChainSetSupplier
import ambience.module.UserDB.User
import com.alvator.codex.CodexFilter.{Eq, Exists}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean

object ChainSetAPIImpl extends ChainSetAPI {
  val hasName = Exists("name")
  val enabled = Eq("enabled", BsonBoolean(true))

  /**
   * Monix Observable flatMap concatenates sequentially, so chainsets are resolved one at a time
   * and results follow the loaded map's iteration order.
   */
  def getChainsets(user: User): Task[List[ChainSetInfo]] =
    for {
      data <- GetAllRawChainsets(user)
      custom = new CustomRawSupplier(data)
      all = for {
        raw  <- Observable.fromIterable(data.values)
        full <- Observable.fromTask(ImportResolver(user, raw, custom))
        csi = toCSI(full)
      } yield csi
      list <- all.toListL
    } yield list

  def getChainsetsWithMarker(user: User, marker: Marker): Task[List[ChainSetInfo]] = {
    // The marker's id is used directly as the step type to match.
    val st: ETLStepType = ETLStepType(marker.id)

    for {
      data <- GetAllRawChainsets(user)
      custom = new CustomRawSupplier(data)
      keep = for {
        raw      <- Observable.fromIterable(data.values)
        // withStepType gives None when no chain matches, so fromIterable over the Option drops
        // that chainset entirely.
        resolved <- Observable.fromIterable(withStepType(st)(raw))
        matching <- Observable.fromTask(ImportResolver(user, resolved, custom))
        csi = toCSI(matching)
      } yield csi
      list <- keep.toListL
    } yield list
  }

  def getChainsetsForWorkgroups(user: User, workgroups: Set[String]): Task[List[ChainSetInfo]] =
    // An empty workgroup set means no restriction rather than matching nothing.
    if (workgroups.isEmpty) getChainsets(user)
    else
      for {
        data <- GetAllRawChainsets(user)
        custom = new CustomRawSupplier(data)
        keep = for {
          // A chainset is kept when any of its workgroups is requested; one with no workgroups
          // never matches.
          available <- Observable.fromIterable(data.values).filter(cs =>
            cs.workgroups.exists(workgroups.contains))
          resolved <- Observable.fromTask(ImportResolver(user, available, custom))
          csi = toCSI(resolved)
        } yield csi
        list <- keep.toListL
      } yield list

  def getChainsetsWithMarkerForWorkgroups(
    user: User,
    marker: Marker,
    workgroups: Set[String],
  ): Task[List[ChainSetInfo]] =
    if (workgroups.isEmpty) getChainsetsWithMarker(user, marker)
    else {
      val st: ETLStepType = ETLStepType(marker.id)

      for {
        data <- GetAllRawChainsets(user)
        custom = new CustomRawSupplier(data)
        keep = for {
          available <- Observable.fromIterable(data.values).filter(cs =>
            cs.workgroups.exists(workgroups.contains))
          matching <- Observable.fromIterable(withStepType(st)(available))
          resolved <- Observable.fromTask(ImportResolver(user, matching, custom))
          csi = toCSI(resolved)
        } yield csi
        list <- keep.toListL
      } yield list
    }

  // Serves imports from the already loaded chainsets instead of fetching them again.
  class CustomRawSupplier(map: Map[ChainSetName, ETLChainSet]) extends RawChainSetSupplier {
    def getRawChainSet(user: User, name: ChainSetName): Task[Option[ETLChainSet]] = Task.now(
      map.get(ChainSetName(name.chainsetName)))
  }

  /**
   * For chains a and b where only b has a step of type st, this gives Some with just b; if neither
   * has one, it gives None.
   */
  def withStepType(st: ETLStepType)(chainset: ETLChainSet): Option[ETLChainSet] = {
    val filtered = chainset.copy(
      chains = chainset.chains.filter {
        case (_, chain) => hasStep(st)(chain)
      },
    )

    if (filtered.chains.isEmpty) None else Some(filtered)
  }

  def hasStep(st: ETLStepType)(chain: ETLChain): Boolean = chain.steps.exists(_.stepType == st)

  def toCSI(chainset: ETLChainSet): ChainSetInfo =
    // Chain names are sorted so the listed order does not depend on the map's ordering.
    ChainSetInfo(chainset._id, chainset.name, chainset.chains.keys.toList.sorted)
}
