/*
 * Pairs a theme id with the name copied into the download result.
 */
package ambience.themes.management

import ambience.theme.{ThemeId, ThemeName}

final case class DownloadInfo(themeId: ThemeId, name: ThemeName)
