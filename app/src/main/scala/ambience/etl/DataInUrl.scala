package ambience.etl

/* Java */
import java.io.File

/* Elixir */
import com.alvator.arch.LoggingHelper2

/** Lists files below root directories as URL strings. */
object DataInUrl extends LoggingHelper2:

    /** Returns the sorted URLs of files with the given extension in the given root directory hierarchies;
      * URLs below the current directory are written as `file:./...`. */
    def load(roots: List[File], extension: String): List[String] =
        import sourcecode.{FullName, Line}
        // The empty path resolves to the current directory, so this URL is the prefix that marks
        // files below it.
        val dotCheck = File("").toURI.toURL.toString
        log.info(s"dotCheck is: $dotCheck")
        // Uppercased here and on file names, so extension matching ignores case.
        val ext = extension.toUpperCase

        roots.flatMap(load(_, ext))
             .map(_.toURI.toURL.toString)
             .map: url =>
                  if url.startsWith(dotCheck) then s"file:./${url.substring(dotCheck.length)}"
                  else url
             .sorted
    end load

    private def load(root: File, extension: String): List[File] =
        // listFiles gives null for a non-directory or an unreadable directory; both count as
        // empty.
        val files = Option(root.listFiles).getOrElse(Array.empty[File]).toList
        val (dirs, others) = files.partition(_.isDirectory)
        dirs.flatMap(load(_, extension)) ++ others.filter(_.getName.toUpperCase.endsWith(extension))
    end load
end DataInUrl
