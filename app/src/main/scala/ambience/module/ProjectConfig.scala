package ambience.module

import java.io.File

import com.typesafe.config.Config

/**
 * The platform's settings as modules read them. `pc` is the `ambience` block, so module keys are
 * read without the `ambience.` prefix (`pc.getString("modules.upload....")`).
 */
class ProjectConfig(val config: Config) {
  val pc: Config = config.getConfig("ambience")

  /** The folder the web files (pages, scripts, images) are served from. */
  lazy val WebRootDir: File = new File(pc.getString("web.root"))
  /** The address users reach the platform at, without a trailing slash. */
  lazy val WebURL: String   = pc.getString("web.url").stripSuffix("/")

  lazy val ElxVersion: String = pc.getString("version")
  lazy val ElxRelease: String = pc.getString("release")

  lazy val ToolName: String    = pc.getString("tool.name")
  lazy val ToolSubtext: String = pc.getString("tool.subtext")

  lazy val WebsiteURL: String  = pc.getString("website.url")
  lazy val WebsiteName: String = pc.getString("website.name")

  lazy val DocumentationURL: String  = pc.getString("documentation.url")
  lazy val DocumentationName: String = pc.getString("documentation.name")

  lazy val MongoDatabase: String = config.getString("elixir.mongo.database")

  /** In production mode production managers are told about failures (ProductionNotifications). */
  lazy val ProductionMode: Boolean = pc.getBoolean("production-mode")
}
