package ambience
package gitdeploy

import com.alvator.arch.{Crypt, Elixir, LoggingHelper2}
import com.alvator.arch.util.ConfigUtil

import com.typesafe.config.Config

/** Retrieves project and its branches and tags from configuration
  */
object Repositories extends LoggingHelper2:
    import scala.jdk.CollectionConverters.*

    case class Repository(value: String) extends AnyVal

    // Gets key value pairs from config: ambience.modules.git-deploy.repositories
    // The values may be encrypted and are decrypted here
    lazy val ChoiceMap: Map[String, Repository] =
        ConfigUtil.getStringMap(
            Elixir.get[Config]
                .getConfig("ambience.modules.git-deploy.repositories"))
            .map: (k, v) =>
                val rep = Crypt.encPrefixDecrypt(v)
                k -> Repository(rep)

    // Gets list of strings from config: ambience.modules.git-deploy.collections
    lazy val Collections: List[String] =
        // Typesafe Config throws if this path is absent.
        Elixir.get[Config]
            .getStringList("ambience.modules.git-deploy.collections").asScala.toList

    /** Retrieves branches and tags from the given repository alias.
      */
    def getBranchesAndTags(rep: String): BranchesAndTags =
        ChoiceMap.get(rep) match
            case Some(repository) =>
                GitLogic.branchAndTagNames(repository)
            case None =>
                log.info(s"Unknown repository: $rep")
                // An unknown alias yields empty branch and tag lists instead of failing, so
                // callers always get a result.
                BranchesAndTags(rep, Nil, Nil)
end Repositories
