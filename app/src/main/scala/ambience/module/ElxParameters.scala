package ambience.module

import com.alvator.webserver.I18N.Language
import com.alvator.webserver.{Avatar, CodeLoader}
import io.circe.generic.auto._
import io.circe.syntax._

import UserDB.User

/**
 * The values a module page or launcher script is filled with: `${elx-parameters}` (this class as
 * JSON) and the single values beside it.
 */
object ElxParameters {
  /** Wraps the value in double quotes, so roles render as "a","b" after mkString. */
  private def quote(s: String): String = s""""$s""""

  def lookup(
    projectConfig: ProjectConfig,
    user: User,
    avatar: Avatar,
    codeLoader: CodeLoader,
    language: Language
  ): PartialFunction[String, String] = {
    val avatarUrl = avatar.avatarUrl(user.email)
    // Only enabled roles count, both here and in elx-parameters.
    val roleNames: Set[String] = user.roles.filter(_.enabled).map(_.name)
    val parameters = ElxParameters(
      tool = projectConfig.ToolName, subtext = projectConfig.ToolSubtext, userid = user.id,
      username = user.name, avatar = avatarUrl, email = user.email, roles = roleNames,
      privileges = user.privileges, websiteName = projectConfig.WebsiteName,
      websiteURL = projectConfig.WebsiteURL, documentationName = projectConfig.DocumentationName,
      documentationURL = projectConfig.DocumentationURL, version = projectConfig.ElxVersion,
      release = projectConfig.ElxRelease, webPrefix = projectConfig.WebURL,
      i18nChoice = language.value, maintenanceMode = MaintenanceMode.isEnabled)

    Map(
      "clientjs"       -> codeLoader.CodeName,
      "userid"         -> user.id,
      "username"       -> user.name,
      "email"          -> user.email,
      "roles"          -> (roleNames map quote).mkString(","),
      "privileges"     -> (user.privileges map quote).mkString(","),
      "avatar"         -> avatarUrl,
      "tool"           -> projectConfig.ToolName,
      "version"        -> projectConfig.ElxVersion,
      "release"        -> projectConfig.ElxRelease,
      "webPrefix"      -> projectConfig.WebURL,
      "elx-parameters" -> parameters.asJson.spaces2
    )
  }
}

/** Field names are the JSON keys of `${elx-parameters}`. */
final case class ElxParameters(
  tool: String,
  subtext: String,
  userid: String,
  username: String,
  avatar: String,
  email: String,
  roles: Set[String],
  privileges: Set[String],
  websiteName: String,
  websiteURL: String,
  documentationName: String,
  documentationURL: String,
  version: String,
  release: String,
  webPrefix: String,
  i18nChoice: String,
  maintenanceMode: Boolean
)
