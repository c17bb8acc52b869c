package ambience.etl

import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config
import monix.eval.Task

/**
  * Resolves import statements. Returns a new chainset with all imports recursively resolved.
  */
object ImportResolver extends LoggingHelper2 {
  lazy val MaxCount: Int = Elixir.get[Config].getInt("ambience.etl.import-resolver.max-depth")

  // Supplies raw (unresolved) chainsets by name
  trait RawChainSetSupplier {
    def getRawChainSet(user: User, name: ChainSetName): Task[Option[ETLChainSet]]
  }
  object DefaultChainSetSupplier extends RawChainSetSupplier {
    override def getRawChainSet(user: User, name: ChainSetName): Task[Option[ETLChainSet]] = ChainSetLoader.getRawChainSet(user, name)
  }

  def apply(user: User, cs: ETLChainSet, supplier: RawChainSetSupplier = DefaultChainSetSupplier): Task[ETLChainSet] = applyWith(user, cs, 0, supplier)

  /**
    * This is recursive by calling `resolveWith`, which calls back in turn.
    *
    * @param user to resolve for (as we need to load other chainsets)
    * @param cs   the chainset to resolve imports for
    * @param count a simple counter to prevent infinite recursion
    */
  private def applyWith(user: User, cs: ETLChainSet, count: Int, supplier: RawChainSetSupplier): Task[ETLChainSet] = {
    cs.imports match {
      case Nil =>
        // Shortcut return if no imports need to be resolved
        Task.now(cs)
      case head :: tail =>
        // The head is dropped from imports before resolving, so each pass shrinks the list and the
        // loop ends.
        resolveWith(user, ChainSetName(head), cs.copy(imports = tail), count, supplier)
          .flatMap { cs2 => applyWith(user, cs2, count, supplier) } // Continue gather by calling self again
    }
  }

  /**
    * Terminating condition:
    * 1. If there is no import to resolve (in `applyWith`),
    * 2. if we can't resolve import due to no chainset location,
    * 3. if `count` increase over a preconfigure `MaxCount` value.
    *
    * Must merge imported chainset into existing one, basically set union of `chains` field.
    * If there is key conflict, the importing wins.
    * An imported chainset's chains must also be prefixed with the chainset name.
    */
  private def resolveWith(user: User, name: ChainSetName, cs: ETLChainSet, count: Int, supplier: RawChainSetSupplier): Task[ETLChainSet] = {
    log.debug(s"${cs.name} Resolving import $name (count=$count/$MaxCount)")
    if (count >= MaxCount) {
      log.error(s"Resolve count $count reached. Stopping resolving.")
      return Task.now(cs)
    }
    supplier.getRawChainSet(user, name)
      .flatMap {
        case Some(cs2) =>
          // count grows only per nesting level, so sibling imports share a depth, and an import
          // cycle stops once MaxCount is reached.
          applyWith(user, cs2, count + 1, supplier) // Recursively resolve imports for imported chainset
            .map { cs3 =>
              val importedChains = extractPrefixedChains(cs3)
              // The right operand of ++ wins on key clashes, so the importing chainset's own
              // chains replace imported ones with the same key.
              cs.copy(chains = importedChains ++ cs.chains)
            }
        // The missing import is already removed from imports, so it is dropped rather than
        // retried.
        case None =>
          log.warn(s"Can't locate chainset $name")
          Task.now(cs)
      }
  }

  def extractPrefixedChains(cs: ETLChainSet): Map[String, ETLChain] = {
    cs.chains.map { case (key, value) =>
      // For a chainset named "lib", key "load" becomes "[lib]load", and the chain's own name is
      // set to match its new key.
      val newName = s"[${cs.name}]$key"
      newName -> value.copy(name = newName)
    }
  }
}
