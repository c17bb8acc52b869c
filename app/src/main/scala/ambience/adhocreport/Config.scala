/*
 * Reads the standard and choice row limits for ad hoc reports from project configuration keys
 * under adhoc-report.limit.
 */
package ambience.adhocreport

import ambience.module.ProjectConfig

final case class Config(standardLimit: Int, choiceLimit: Int)

object Config {
  def apply(projectConfig: ProjectConfig): Config = {
    Config(
      standardLimit = projectConfig.pc.getInt("adhoc-report.limit.standardLimit"),
      choiceLimit = projectConfig.pc.getInt("adhoc-report.limit.choiceLimit")
    )
  }
}
