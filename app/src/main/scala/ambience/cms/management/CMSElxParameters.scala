/*
 * Builds the placeholder values for a page template, with one overload for a signed-in user and
 * one without a user. Both read the project configuration and the current maintenance flag on
 * every call. They return an immutable Map used as a PartialFunction, so a key not listed is
 * undefined: isDefinedAt gives false and apply throws. The "elx-parameters" value is the matching
 * case class serialized by circe's auto-derived encoder and printed with two-space indentation.
 */
package ambience
package cms
package management

import com.alvator.webserver.I18N.Language
import com.alvator.webserver.{Avatar, CodeLoader}
import io.circe.generic.auto._
import io.circe.syntax._
import module.{MaintenanceMode, ProjectConfig, UserDB}

object CMSElxParameters {
  import UserDB.User

  /**
   * Adds double quotes around s without escaping anything, so roles admin and editor join to
   * "admin","editor", in the set's iteration order.
   */
  private def quote (s: String): String = s""""$s""""

  def lookup (
    projectConfig: ProjectConfig,
    user: User,
    avatar: Avatar,
    codeLoader: CodeLoader,
    language: Language,
    isPublic: Boolean
  ): PartialFunction[String, String] = {
    val tool = projectConfig.ToolName
    val subtext = projectConfig.ToolSubtext
    val websiteName = projectConfig.WebsiteName
    val websiteUrl = projectConfig.WebsiteURL
    val documentationName = projectConfig.DocumentationName
    val documentationUrl = projectConfig.DocumentationURL
    val avatarUrl = avatar.avatarUrl(user.email)
    // Only enabled roles are kept, and roles sharing a name collapse to one entry in the Set.
    val roleNames: Set[String] = user.roles.filter(_.enabled).map(_.name)
    val maintenanceMode = MaintenanceMode.isEnabled
    // Calls the companion's synthesized apply, so every field of the CMSElxParameters case class
    // below reaches the JSON.
    val parameters = apply(tool = tool, subtext = subtext, userid = user.id, username = user.name,
      avatar = avatarUrl, email = user.email, roles = roleNames, privileges = user.privileges,
      websiteName = websiteName, websiteURL = websiteUrl, documentationName = documentationName,
      documentationURL = documentationUrl, version = projectConfig.ElxVersion,
      release = projectConfig.ElxRelease, webPrefix = projectConfig.WebURL,
      i18nChoice = language, maintenanceMode = maintenanceMode, isPublic = isPublic)

    Map(
      "clientjs" -> codeLoader.CodeName,
      "userid" -> user.id,
      "username" -> user.name,
      "email" -> user.email,
      "roles" -> (roleNames map quote).mkString(","),
      "privileges" -> (user.privileges map quote).mkString(","),
      "avatar" -> avatarUrl,
      "tool" -> tool,
      "version" -> projectConfig.ElxVersion,
      "release" -> projectConfig.ElxRelease,
      "webPrefix" -> projectConfig.WebURL,
      "elx-parameters" -> parameters.asJson.spaces2
    )
  }

  /**
   * Emits only the keys that need no user, and serializes CMSElxParametersNoUser, whose defaulted
   * userid and avatar fields still appear in the JSON.
   */
  def lookup (
    projectConfig: ProjectConfig,
    codeLoader: CodeLoader,
    language: Language,
    isPublic: Boolean
  ): PartialFunction[String, String] = {
    val tool = projectConfig.ToolName
    val subtext = projectConfig.ToolSubtext
    val websiteName = projectConfig.WebsiteName
    val websiteUrl = projectConfig.WebsiteURL
    val documentationName = projectConfig.DocumentationName
    val documentationUrl = projectConfig.DocumentationURL
    val maintenanceMode = MaintenanceMode.isEnabled
    val parameters = CMSElxParametersNoUser(tool = tool, subtext = subtext,
      websiteName = websiteName, websiteURL = websiteUrl, documentationName = documentationName,
      documentationURL = documentationUrl, version = projectConfig.ElxVersion,
      release = projectConfig.ElxRelease, webPrefix = projectConfig.WebURL,
      i18nChoice = language, maintenanceMode = maintenanceMode, isPublic = isPublic)

    Map(
      "clientjs" -> codeLoader.CodeName,
      "tool" -> tool,
      "version" -> projectConfig.ElxVersion,
      "release" -> projectConfig.ElxRelease,
      "webPrefix" -> projectConfig.WebURL,
      "elx-parameters" -> parameters.asJson.spaces2
    )
  }
}

/**
 * Field names become the JSON keys in "elx-parameters", so renaming a field changes what the page
 * receives.
 */
final case class CMSElxParameters (
  tool: String,
  subtext: String,
  userid: String,
  username: String,
  email: String,
  roles: Set[String],
  privileges: Set[String],
  avatar: String,
  websiteName: String,
  websiteURL: String,
  documentationName: String,
  documentationURL: String,
  version: String,
  release: String,
  webPrefix: String,
  i18nChoice: String,
  maintenanceMode: Boolean,
  isPublic: Boolean
)

/**
 * Has no username, email, roles or privileges fields, so those keys are missing from its JSON
 * rather than empty.
 */
final case class CMSElxParametersNoUser (
  tool: String,
  subtext: String,
  websiteName: String,
  websiteURL: String,
  documentationName: String,
  documentationURL: String,
  version: String,
  release: String,
  webPrefix: String,
  i18nChoice: String,
  maintenanceMode: Boolean,
  isPublic: Boolean,
  userid: String = "",
  avatar: String = ""
)
