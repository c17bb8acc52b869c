/*
 * Registers the form runtime as a module that holds the project config, MongoDB and reply helper,
 * and answers requests through the route of a RuntimeHandler built from this module.
 */
package ambience.form.runtime

import ambience.form.designer.RuntimeHandler
import ambience.module.{Module, NoModPrivilege, ProjectConfig}
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader, WebReply}

import java.io.File

class FormRuntimeModule(val projectConfig: ProjectConfig,
                        val mongoDB: MongoDB,
                        val webReply: WebReply)
    extends Module with NoModPrivilege with LoggingHelper2 {
  val id: String    = "form-runtime"
  val name: String  = "Form Runtime"
  val url: String   = ""
  /**
   * runtimeHandler is lazy, so the handler is created on the first call here rather than during
   * construction.
   */
  override def route: Gravity.Handler = runtimeHandler.runtimeRoute

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * The client script path is resolved against the project's web root.
   */
  lazy val codeLoaderOptions = new CodeLoader.Options {
    override def WebScript:  String = "js/elx-form-client-fastopt.js"
    override def WebRootDir: File   = projectConfig.WebRootDir
  }

  lazy val runtimeHandler = new RuntimeHandler(this)
}
