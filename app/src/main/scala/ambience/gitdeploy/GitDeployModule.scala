/*
 * Serves the git-deploy web module: an index page, a launcher script, JSON lists of collections,
 * repositories and branches/tags, and POST endpoints that hand pull and push requests to streamed
 * logic. Each route the module defines itself is wrapped in withModUser(id), which supplies the
 * user its handler receives. Pull and push bodies are decoded from JSON into GitPullRequest or
 * GitPushRequest, and a decode failure yields a bad-request response instead. The companion object
 * resolves collection names against the default database or a named one.
 */
package ambience
package gitdeploy

import com.alvator.mongodb.RichMongoCollection
import gitdeploy.Repositories._
import module.RouteHelper._
import com.alvator.webserver.CodeLoader
import framework._
import ambience.module.UserDB.User
import com.alvator.mongodb.MongoDB
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.webserver.DefaultCodeLoader
import ambience.module.Module
import ambience.module.ProjectConfig
import com.alvator.gravity.Gravity._
import monix.eval.Task

class GitDeployModule(projectConfig: ProjectConfig) extends Module with LoggingHelper2 {
  import io.circe.generic.auto._, io.circe.syntax._

  import com.alvator.gravity.GravitySystem
  import com.alvator.gravity.GravityRoute
  import com.alvator.gravity.GravityResponse
  import ambience.gravity.GravityHelper._
  
  override val id   = "git-deploy"
  override val name = "Git Deploy"
  override val url  =  "git-deploy/index.html"

  lazy val codeLoaderOptions = new CodeLoader.Options {
      def WebScript = "js/elx-git-deploy-client-fastopt.js"
      def WebRootDir = projectConfig.WebRootDir
    }

  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  /**
   * Since routes is also lazy, this forward reference resolves on first use whatever the
   * declaration order.
   */
  lazy val route = GravitySystem fromRoutes routes

  lazy val routes = List(
      GravityRoute.path(GET, "index.html") { withModUser(id) { user => 
        buildIndexHtml(codeLoader, id, user)
      }},
      GravityRoute.pathOnly(GET, "elx-launcher.js") { withModUser(id) { user => 
        ElxFrameJs(codeLoader, ElxFrameJs.JSLogic, user)
      }},
      GravityRoute.path(GET, "collections") { withModUser(id) { user =>
        getCollections(user)
      }},
      GravityRoute.path(GET, "repositories") { withModUser(id) { user =>
        getRepositories(user)
      }},
      GravityRoute.pathPrefix(GET, "branches-and-tags") { withModUser(id) { user =>
        getBranchesAndTags(user)
      }},
      GravityRoute.path(POST, "pull") { withModUser(id) { user =>
        doPull(user)
      }},
      GravityRoute.path(POST, "push") { withModUser(id) { user =>
        doPush(user)
      }},
      codeLoader.route
    )

  def getCollections(user: User): Handler = req => Task.now {
    GravityResponse.json(Collections.sorted.asJson)
  }

  def getRepositories(user: User): Handler = req => Task.now {
    GravityResponse.json(ChoiceMap.keySet.toList.sorted.asJson)
  }

  def getBranchesAndTags(user: User): Handler = seg1 { rep => req => 
    // This lookup runs when the handler is called, before Task.now, so it is not deferred.
    val tags = Repositories.getBranchesAndTags(rep.value)
    Task.now {
      GravityResponse.json(tags.asJson)
    }
  }

  def doPull(user: User): Handler = withJsonBody { json =>
    json.as[GitPullRequest] match {
      // Task defers StreamedPullLogic until the task runs, unlike the eager Task.now.
      case Right(gpr) => Task { StreamedPullLogic(user, gpr) }
      case Left(err)  => BadRequestResponseT("Invalid json structure")
    }
  }

  def doPush(user: User): Handler = withJsonBody { json =>
    json.as[GitPushRequest] match {
      case Right(gpr) => Task { StreamedPushLogic(user, gpr) }
      case Left(err)  => BadRequestResponseT("Invalid json structure")
    }
  }

}

object GitDeployModule {

  // "database.collection" names a collection in another database
  val ExternalCollection = """([^\.]+)\.(.+)""".r

  lazy val mongoDB = Elixir.get[MongoDB]

  def getCollection(cltnName: String): RichMongoCollection = {
    val rawCltn = cltnName match {
      case ExternalCollection(db, cltn) => mongoDB.mongoClient.getDatabase(db).getCollection(cltn)
      case _ => mongoDB.database.getCollection(cltnName)
    }
    new RichMongoCollection(rawCltn)
  }
  
}
