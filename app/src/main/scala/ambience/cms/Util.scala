/*
 * Collapses repeated slashes in URLs and keeps only the highest-version page for each name.
 */
package ambience.cms

object Util:
    def fixURLSlashes(url: String): String =
        if url.startsWith("http://") then "http://" + url.stripPrefix("http://").replaceAll("[/]+", "/")
        else if url.startsWith("https://") then "https://" + url.stripPrefix("https://").replaceAll("[/]+", "/")
        else url.replaceAll("[/]+", "/")

    def getLatestVersions(pages: List[Page]): List[Page] =
        pages
            .groupBy(_.name)
            .flatMap: group =>
                group._2.maxByOption(_.version)
            .toList
end Util
