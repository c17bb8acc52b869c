/*
 * Builds one lazily created code loader whose options name the client script and the project's web
 * root.
 */
package ambience.cms

import java.io.File

import ambience.module.ProjectConfig
import com.alvator.arch.Elixir
import com.alvator.webserver.CodeLoader.Options
import com.alvator.webserver.DefaultCodeLoader

object CodeLoaderHelper {

  lazy val projectConfig: ProjectConfig = Elixir.get[ProjectConfig]

  lazy val codeLoaderOptions: Options = new Options {
    def WebScript: String = "js/elx-cms-client-fastopt.js"

    // The first call triggers the lazy lookup, so a ProjectConfig must be available from Elixir by
    // then.
    def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader: DefaultCodeLoader = new DefaultCodeLoader(codeLoaderOptions)

}
